package com.dalretec.utils;

import org.json.JSONObject;

public class Utils {

    private Utils() {
    }

    /**
     * Wraps an error text as {"error": text}, the function response of a failed call.
     */
    public static String getJsonResponseErrorMessage(String errorMessage) {
        return new JSONObject().put("error", errorMessage).toString();
    }
}
