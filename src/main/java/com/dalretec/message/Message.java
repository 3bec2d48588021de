/*
 * Holds shared error message strings as constants. The private constructor keeps the class from
 * being instantiated.
 */
package com.dalretec.message;

public class Message {
    public static final String EMPTY_PAYLOAD_ERROR = "The required payload is either empty or INVALID.";
    public static final String NULL_PAYLOAD_ERROR = "The required payload is either NULL or INVALID.";
    public static final String MISSING_PARAMETERS_ERROR = "Missing one or more required parameters.";

    private Message() {
    }
}
