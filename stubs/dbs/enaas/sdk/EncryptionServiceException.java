// Stand-in for the encryption-service client SDK (dbs.enaas.sdk), which no registry serves; see README.
package dbs.enaas.sdk;

public class EncryptionServiceException extends Exception {

    public EncryptionServiceException(String message) {
        super(message);
    }

    public EncryptionServiceException(String message, Throwable cause) {
        super(message, cause);
    }
}
