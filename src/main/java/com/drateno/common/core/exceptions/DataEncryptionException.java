/*
 * Unchecked exception that carries a message together with its cause.
 */
package com.drateno.common.core.exceptions;

public class DataEncryptionException extends RuntimeException {

    public DataEncryptionException(String message, Throwable cause) {
        super(message, cause);
    }
}
