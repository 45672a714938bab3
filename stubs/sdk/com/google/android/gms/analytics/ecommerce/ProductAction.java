// Stand-in for com.google.android.gms.analytics.ecommerce.ProductAction (not served by Maven Central):
// an enhanced-ecommerce action such as a purchase, turned into hit parameters by HitBuilders.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's ProductAction, this stub defines only the purchase constant and has no
 * checkout-step, checkout-option or product-list setters.
 */
public class ProductAction {

    public static final String ACTION_PURCHASE = "purchase";

    private final Map<String, String> fields = new HashMap<String, String>();

    public ProductAction(String action) {
        fields.put("&pa", action);
    }

    private ProductAction put(String key, Object value) {
        fields.put(key, String.valueOf(value));
        return this;
    }

    public ProductAction setTransactionId(String id) { return put("&ti", id); }

    public ProductAction setTransactionAffiliation(String affiliation) { return put("&ta", affiliation); }

    public ProductAction setTransactionRevenue(double revenue) { return put("&tr", revenue); }

    public ProductAction setTransactionTax(double tax) { return put("&tt", tax); }

    public ProductAction setTransactionShipping(double shipping) { return put("&ts", shipping); }

    public ProductAction setTransactionCouponCode(String couponCode) { return put("&tcc", couponCode); }

    public Map<String, String> build() {
        return new HashMap<String, String>(fields);
    }
}
