/*
 * Reads result_code out of the "&"-separated result text of the PayResult fields.
 */
package com.calsatro.phonetic.alipay;

import java.util.Map;

/** The answer of an Alipay sign-in: the fields of a PayResult, and the result_code inside result. */
public class AuthResult extends PayResult {
    private String resultCode;

    public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
        super(rawResult);
        if (getResult() == null) {
            return;
        }
        // When result_code appears more than once the last one wins; with removeBrackets,
        // result_code="200" gives 200.
        for (String pair : getResult().split("&")) {
            if (pair.startsWith("result_code=")) {
                resultCode = pair.substring("result_code=".length());
                if (removeBrackets) {
                    resultCode = resultCode.replace("\"", "");
                }
            }
        }
    }

    public String getResultCode() {
        return resultCode;
    }
}
