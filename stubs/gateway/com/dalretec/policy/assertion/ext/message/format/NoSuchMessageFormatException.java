/* Stand-in for the gateway's plug-in API (the gateway is not part of this project). */
package com.dalretec.policy.assertion.ext.message.format;

public class NoSuchMessageFormatException extends Exception {
    public NoSuchMessageFormatException(String message) {
        super(message);
    }
}
