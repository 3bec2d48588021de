/*
 * Credential failure; every constructor tags it with status 403 and passes the message and cause
 * on to AWSException.
 */
package com.dalretec.exception;

public class AWSCredentialException extends AWSException {
    public AWSCredentialException(final String message, final Throwable cause) {
        super(message, cause, 403);
    }

    public AWSCredentialException(final String message) {
        super(message, 403);
    }

    public AWSCredentialException(final Throwable cause){
        super(cause, 403);
    }
}
