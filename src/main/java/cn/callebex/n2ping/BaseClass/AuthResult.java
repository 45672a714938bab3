/*
 * Turns the map from an Alipay auth call into three fields. resultStatus is copied as is, while
 * result_code and auth_code are taken from the '&'-separated result string and any other keys are
 * ignored. A null map, or a null result entry, leaves the fields it would have filled null.
 */
package cn.callebex.n2ping.BaseClass;

import java.util.Map;

/**
 * Alipay AuthTask.authV2 answer: resultStatus, memo and the result string
 * ("success=true&result_code=200&auth_code=...&alipay_open_id=...").
 */
public class AuthResult {

    private String resultStatus;
    private String resultCode;
    private String authCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        if (rawResult == null) {
            return;
        }
        resultStatus = rawResult.get("resultStatus");
        String result = rawResult.get("result");
        if (result == null) {
            return;
        }
        // Pieces are matched by prefix, and a key that appears twice keeps its last value.
        // Example: 'auth_code="ab1"' with removeBrackets set gives ab1.
        for (String value : result.split("&")) {
            if (value.startsWith("auth_code=")) {
                authCode = getValue("auth_code=", value, removeBrackets);
            } else if (value.startsWith("result_code=")) {
                resultCode = getValue("result_code=", value, removeBrackets);
            }
        }
    }

    private String getValue(String header, String data, boolean removeBrackets) {
        String value = data.substring(header.length());
        // Only one pair of surrounding quotes is removed, and only when asked. The length check
        // keeps a lone '"' as it is.
        if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResultCode() {
        return resultCode;
    }

    public String getAuthCode() {
        return authCode;
    }
}
