/*
 * Encryption provider backed by the ENAAS SDK client, which is created and authenticated once per
 * instance. Construction reads connection and credential values from the config JSON and gets a
 * session token. The two-argument form also loads every given data key into the client and records
 * each key's detail by key id. encrypt and decrypt pass the session token, app id, master key and
 * the recorded key detail to the client's client-side operations, and generate asks the client for
 * a new data key.
 */
package com.drateno.common.core.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.drateno.common.core.entities.EncryptionSetting;
import com.drateno.common.core.exceptions.DataEncryptionException;
import com.drateno.common.core.services.EncryptionProvider;

import dbs.enaas.sdk.EncryptionService;
import dbs.enaas.sdk.EncryptionServiceException;
import dbs.enaas.sdk.IEncryptionService;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EnaasEncryptionProviderImpl implements EncryptionProvider {

    private final static Logger logger = LoggerFactory.getLogger(EnaasEncryptionProviderImpl.class);

    private IEncryptionService dbsEncryptionService;
    /**
     * Key id to the data key detail loaded into the client; a lookup for an unknown id gives null.
     */
    private final Map<Integer, String> keyMap = new HashMap<Integer, String>();
    private String sessionToken;
    private String url, appId, roleId, secretId, masterKey;

    public EnaasEncryptionProviderImpl(JsonNode clientSetting) throws EncryptionServiceException {
        initClient(clientSetting);
    }

    public EnaasEncryptionProviderImpl(JsonNode clientSetting, List<EncryptionSetting> keySettings) throws EncryptionServiceException, GeneralSecurityException {
        initClient(clientSetting);
        for (EncryptionSetting keySetting : keySettings) {
            String encryptionKey = keySetting.getDataEncryptionKeyDetail();
            // Each key is loaded into the client before use; a failure here stops construction,
            // and with it the service's init.
            dbsEncryptionService.loadDataKey(sessionToken, appId, masterKey, encryptionKey);
            keyMap.put(keySetting.getDataEncryptionKeyId(), encryptionKey);
        }
    }

    private void initClient(JsonNode clientSetting) throws EncryptionServiceException {
        // Each of the five config fields must be present, since get returns null for a missing one
        // and asText would then fail.
        url = clientSetting.get("url").asText();
        appId = clientSetting.get("appId").asText();
        roleId = clientSetting.get("roleId").asText();
        secretId = clientSetting.get("secretId").asText();
        masterKey = clientSetting.get("masterKey").asText();

        logger.info("Properties read. Url: {}, appId: {}, roleId: {}", url, appId, roleId);
        dbsEncryptionService = new EncryptionService(url);
        logger.info("Encryption service created");

        // The token is fetched once and reused by every later call on this instance.
        sessionToken = dbsEncryptionService.authenticate(roleId, secretId);
        logger.info("Session token received");
    }

    @Override
    public byte[] encrypt(int key, byte[] data) {
        try {
            return dbsEncryptionService.clientSideEncrypt(sessionToken, data, appId, dbsKey(key), masterKey);
        } catch (EncryptionServiceException | GeneralSecurityException e) {
            throw new DataEncryptionException(String.format(
                    "Encrypt failed. appId: %s, keyId: %s due to",
                    appId, key
            ), e);
        }
    }

    @Override
    public byte[] decrypt(int key, byte[] data) {
        try {
            return dbsEncryptionService.clientSideDecrypt(sessionToken, data, appId, dbsKey(key), masterKey);
        } catch (EncryptionServiceException | InvalidKeySpecException | NoSuchAlgorithmException e) {
            throw new DataEncryptionException(String.format(
                    "Decrypt failed. appId: %s, keyId: %s due to",
                    appId, key
            ), e);
        }

    }

    private String dbsKey(int key) {
        return keyMap.get(key);
    }

    public String generate() throws EncryptionServiceException {
        logger.info("Generating data key using appId: {}", appId);
        // The new key is made for the configured app id and master key, and it is not added to
        // keyMap.
        String dataKey = dbsEncryptionService.generateDataKey(sessionToken, appId, masterKey);
        logger.info("Generated data key using appId: {}", appId);
        return dataKey;
    }
}
