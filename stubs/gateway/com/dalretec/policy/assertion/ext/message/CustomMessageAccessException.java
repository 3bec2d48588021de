/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.message;

public class CustomMessageAccessException extends Exception {
    public CustomMessageAccessException(String message, Throwable cause) {
        super(message, cause);
    }
}
