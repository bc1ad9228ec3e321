// Stand-in for the encryption-service client SDK (dbs.enaas.sdk), which no registry serves; see README.
package dbs.enaas.sdk;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;

public interface IEncryptionService {

    String authenticate(String roleId, String secretId) throws EncryptionServiceException;

    String generateDataKey(String sessionToken, String appId, String masterKey) throws EncryptionServiceException;

    void loadDataKey(String sessionToken, String appId, String masterKey, String dataKey)
            throws EncryptionServiceException, GeneralSecurityException;

    byte[] clientSideEncrypt(String sessionToken, byte[] data, String appId, String dataKey, String masterKey)
            throws EncryptionServiceException, GeneralSecurityException;

    byte[] clientSideDecrypt(String sessionToken, byte[] data, String appId, String dataKey, String masterKey)
            throws EncryptionServiceException, InvalidKeySpecException, NoSuchAlgorithmException;
}
