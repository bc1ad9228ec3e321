// Stand-in for the encryption-service client SDK (dbs.enaas.sdk), which no registry serves; see README.
// It calls no server: the master key that wraps data keys is derived from the url, the appId and the
// master key name, standing in for the service's key store. Data is sealed with AES-GCM under the data key.
package dbs.enaas.sdk;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionService implements IEncryptionService {

    private static final int IV_LENGTH = 12;
    private static final SecureRandom random = new SecureRandom();

    private final String url;
    private final Set<String> sessionTokens = new HashSet<>();
    private final Map<String, SecretKey> loadedKeys = new HashMap<>();

    public EncryptionService(String url) {
        this.url = url;
    }

    @Override
    public synchronized String authenticate(String roleId, String secretId) {
        String token = UUID.randomUUID().toString();
        sessionTokens.add(token);
        return token;
    }

    @Override
    public String generateDataKey(String sessionToken, String appId, String masterKey) throws EncryptionServiceException {
        checkToken(sessionToken);
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256);
            byte[] wrapped = seal(masterKey(appId, masterKey), generator.generateKey().getEncoded());
            return Base64.getEncoder().encodeToString(wrapped);
        } catch (GeneralSecurityException e) {
            throw new EncryptionServiceException("Data key generation failed", e);
        }
    }

    @Override
    public synchronized void loadDataKey(String sessionToken, String appId, String masterKey, String dataKey)
            throws EncryptionServiceException, GeneralSecurityException {
        checkToken(sessionToken);
        byte[] keyBytes;
        try {
            keyBytes = open(masterKey(appId, masterKey), Base64.getDecoder().decode(dataKey));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new EncryptionServiceException("Data key does not unwrap under the master key", e);
        }
        loadedKeys.put(dataKey, new SecretKeySpec(keyBytes, "AES"));
    }

    @Override
    public byte[] clientSideEncrypt(String sessionToken, byte[] data, String appId, String dataKey, String masterKey)
            throws EncryptionServiceException, GeneralSecurityException {
        return seal(loadedKey(sessionToken, dataKey), data);
    }

    @Override
    public byte[] clientSideDecrypt(String sessionToken, byte[] data, String appId, String dataKey, String masterKey)
            throws EncryptionServiceException, InvalidKeySpecException, NoSuchAlgorithmException {
        try {
            return open(loadedKey(sessionToken, dataKey), data);
        } catch (GeneralSecurityException e) {
            throw new EncryptionServiceException("Decryption failed", e);
        }
    }

    private synchronized SecretKey loadedKey(String sessionToken, String dataKey) throws EncryptionServiceException {
        checkToken(sessionToken);
        SecretKey key = loadedKeys.get(dataKey);
        if (key == null) {
            throw new EncryptionServiceException("Data key is not loaded");
        }
        return key;
    }

    private synchronized void checkToken(String sessionToken) throws EncryptionServiceException {
        if (!sessionTokens.contains(sessionToken)) {
            throw new EncryptionServiceException("Invalid session token");
        }
    }

    private SecretKey masterKey(String appId, String masterKey) throws NoSuchAlgorithmException {
        String name = url + "|" + appId + "|" + masterKey;
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(name.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, "AES");
    }

    private static byte[] seal(SecretKey key, byte[] data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        return ByteBuffer.allocate(IV_LENGTH + cipher.getOutputSize(data.length))
                .put(iv).put(cipher.doFinal(data)).array();
    }

    private static byte[] open(SecretKey key, byte[] blob) throws GeneralSecurityException {
        if (blob.length < IV_LENGTH) {
            throw new GeneralSecurityException("Ciphertext too short");
        }
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, IV_LENGTH));
        return cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
    }
}
