/*
 * Unchecked exception for decryption failures, so callers need not declare it; its five
 * constructors pass straight to the matching RuntimeException constructors.
 */
package com.drateno.common.core.exceptions;

public class DataDecryptionException extends RuntimeException {
    public DataDecryptionException() {
    }

    public DataDecryptionException(String message) {
        super(message);
    }

    public DataDecryptionException(String message, Throwable cause) {
        super(message, cause);
    }

    public DataDecryptionException(Throwable cause) {
        super(cause);
    }

    /**
     * Lets a caller turn off suppression or stack trace capture, as RuntimeException allows.
     */
    public DataDecryptionException(String message, Throwable cause, boolean enableSuppression, boolean writableStackTrace) {
        super(message, cause, enableSuppression, writableStackTrace);
    }
}
