/*
 * Unchecked exception carrying a status code, which ServerAWSAssertion copies into
 * aws.responseCode. The two shorter constructors delegate to the three-argument one, with null for
 * the missing message or cause.
 */
package com.dalretec.exception;

public class AWSException extends RuntimeException {
    private final int statusCode;

    public AWSException(final String message, final int statusCode) {
        this(message, null, statusCode);
    }

    public AWSException(final String message, final Throwable cause, final int statusCode) {
        super(message, cause);
        this.statusCode = statusCode;
    }

    public AWSException(final Throwable cause, final int statusCode) {
        this(null, cause, statusCode);
    }

    public int getStatusCode() {
        return statusCode;
    }
}
