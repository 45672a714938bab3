// Stand-in for com.google.android.gms.analytics.ecommerce.Product (not served by Maven Central): an
// enhanced-ecommerce product, turned into hit parameters by HitBuilders.
package com.google.android.gms.analytics.ecommerce;

import java.util.HashMap;
import java.util.Map;

/**
 * Unlike the library's Product, this stub has no setPosition, setCustomDimension or
 * setCustomMetric.
 */
public class Product {

    private final Map<String, String> fields = new HashMap<String, String>();

    private Product put(String key, Object value) {
        fields.put(key, String.valueOf(value));
        return this;
    }

    public Product setId(String id) { return put("id", id); }

    public Product setName(String name) { return put("nm", name); }

    public Product setCategory(String category) { return put("ca", category); }

    public Product setBrand(String brand) { return put("br", brand); }

    public Product setVariant(String variant) { return put("va", variant); }

    public Product setPrice(double price) { return put("pr", price); }

    public Product setCouponCode(String couponCode) { return put("cc", couponCode); }

    public Product setQuantity(int quantity) { return put("qt", quantity); }

    public Map<String, String> build(String prefix) {
        Map<String, String> out = new HashMap<String, String>();
        for (Map.Entry<String, String> e : fields.entrySet()) {
            out.put(prefix + e.getKey(), e.getValue());
        }
        return out;
    }
}
