/*
 * Routes encryption by key id to one provider per application setting, and tracks which key id
 * each org currently encrypts with. init must run first: it fills the two maps that every other
 * method reads, and a later init replaces both. The string methods wrap the byte methods with
 * UTF-8 conversion, Base64 and a trailing marker, so decrypt can tell encrypted values from plain
 * ones. generate stands apart and builds a one-off provider from a settings JSON to create a new
 * data key.
 */
package com.drateno.common.core.services.impl;

import com.amazonaws.util.Base64;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.drateno.common.core.entities.EncryptionSetting;
import com.drateno.common.core.services.DataEncryptionService;
import com.drateno.common.core.services.EncryptionProvider;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;
import org.springframework.util.Assert;

@Service
public class DataEncryptionServiceImpl implements DataEncryptionService {

    private final static Logger logger = LoggerFactory.getLogger(DataEncryptionServiceImpl.class);

    private final static ObjectMapper mapper = new ObjectMapper();

    /**
     * Org id to its single active key and flags; filled only from active settings, so an absent
     * org means encryption is off for it.
     */
    private Map<Integer, ProviderSetting> activeOrgKeys;
    /**
     * Key id to provider, covering active and inactive keys, so data written under an older key
     * can still be decrypted after the org's active key changes.
     */
    private Map<Integer, EncryptionProvider> dataEncryptionKeyProviderMap;

    // Suffix marking a string value as encrypted
    private final static String ENC_TAG = "< enc>";

    @Override
    public void init(List<EncryptionSetting> encryptionSettings) throws Exception {

        this.activeOrgKeys = new HashMap<>();
        this.dataEncryptionKeyProviderMap = new HashMap<>();

        List<EncryptionSetting> activeSettings = encryptionSettings.stream()
                .filter(EncryptionSetting::isActive)
                .collect(Collectors.toList());
        logger.info("Found active settings {}", activeSettings);

        for (EncryptionSetting activeSetting : activeSettings) {
            // At most one active setting per org is allowed so that key(orgId) has a single
            // answer; a second one stops init with an exception.
            if(activeOrgKeys.containsKey(activeSetting.getOrgId())) {
                throw new RuntimeException("More than one active setting in org " + activeSetting.getOrgId() + " found");
            }
            JsonNode providerSetting = mapper.readTree(activeSetting.getApplicationSetting());
            // The rotating and supportFiles flags default to false when absent from the
            // application setting JSON.
            boolean rotating = providerSetting.has("rotating") && providerSetting.get("rotating").asBoolean();
            boolean supportFiles = providerSetting.has("supportFiles") && providerSetting.get("supportFiles").asBoolean();
            activeOrgKeys.put(activeSetting.getOrgId(), new ProviderSetting(activeSetting.getDataEncryptionKeyId(), rotating, supportFiles));
        }
        logger.info("Active org keys {}", activeOrgKeys);

        // Grouping uses all settings, not only active ones. For example, keys 10 (inactive) and 11
        // (active) under application setting 3 give one provider P and the entries 10 to P and 11
        // to P.
        Map<Integer, List<EncryptionSetting>> byApplicationSettingId = encryptionSettings.stream()
                .collect(Collectors.groupingBy(EncryptionSetting::getApplicationSettingId));

        for (Map.Entry<Integer, List<EncryptionSetting>> entry : byApplicationSettingId.entrySet()) {
            List<EncryptionSetting> keySettings = entry.getValue();
            // Only the first setting's JSON is read for the provider name and config; the others
            // in the group add only their key ids and details.
            EncryptionSetting encryptionSetting = keySettings.get(0);
            JsonNode providerSetting = mapper.readTree(encryptionSetting.getApplicationSetting());
            String providerName = providerSetting.get("provider").asText();
            JsonNode config = providerSetting.get("config");

            logger.info("Initializing provider {} of type {}", encryptionSetting.getApplicationSettingId(), providerName);
            EncryptionProvider provider;
            // An unknown provider name stops init with an exception, leaving the maps partly
            // filled.
            switch (providerName) {
                case "AWSKMS":
                    provider = new KmsEncryptionProviderImpl(config, keySettings);
                    break;
                case "WA":
                    provider = new WAEncryptionProviderImpl(config, keySettings);
                    break;
                case "ENAAS":
                    provider = new EnaasEncryptionProviderImpl(config, keySettings);
                    break;
                default:
                    throw new RuntimeException("Unsupported provider - " + providerName);
            }

            for (EncryptionSetting keySetting : keySettings) {
                this.dataEncryptionKeyProviderMap.put(keySetting.getDataEncryptionKeyId(), provider);
            }
        }

    }

    @Override
    public int key(int orgId) {
        // Throws NullPointerException for an org without an active setting, so check isEnabled
        // first.
        return this.activeOrgKeys.get(orgId).currentActiveKey;
    }

    @Override
    public String encrypt(int key, String data) {
        if(data == null) return null;
        logger.debug("Encrypt using key {}", key);
        // The flow is UTF-8 bytes, provider encryption, Base64, then the marker appended; a null
        // input returns null instead.
        byte[] encrypted = encrypt(key, data.getBytes(StandardCharsets.UTF_8));
        logger.debug("Encrypted using key {} : {}", key, new String(encrypted, StandardCharsets.UTF_8));
        byte[] encoded = Base64.encode(encrypted);
        String sEncoded = new String(encoded, StandardCharsets.UTF_8);
        return sEncoded.concat(ENC_TAG);
    }

    @Override
    public String decrypt(int key, String data) {
        if(data == null) return null;
        // Values without the trailing marker are returned as given, so plain values read through
        // unchanged.
        if(!data.endsWith(ENC_TAG)) return data;
        logger.debug("Decrypt using key {} : {}", key, data);
        // The cut is at the first marker occurrence: "QUJD< enc>" leaves "QUJD", which Base64
        // decodes to the bytes of "ABC" before the provider decrypts them.
        String sEncoded = data.substring(0, data.indexOf(ENC_TAG));
        byte[] decoded = Base64.decode(sEncoded.getBytes(StandardCharsets.UTF_8));
        byte[] decrypted = decrypt(key, decoded);
        String sDecrypted = new String(decrypted, StandardCharsets.UTF_8);
        logger.debug("Decrypted using key {}", key);
        return sDecrypted;
    }

    @Override
    public byte[] encrypt(int key, byte[] data) {
        if(data == null) return null;
        // The same key id picks the provider and is passed on to it; an unknown id fails the
        // Assert with an IllegalArgumentException naming the key, and decrypt looks up and fails
        // the same way.
        EncryptionProvider provider = this.dataEncryptionKeyProviderMap.get(key);
        Assert.notNull(provider, String.format("Encryption provider not found for key [%d]", key));
        return provider.encrypt(key, data);
    }

    @Override
    public byte[] decrypt(int key, byte[] data) {
        if(data == null) return null;
        EncryptionProvider provider = this.dataEncryptionKeyProviderMap.get(key);
        Assert.notNull(provider, String.format("Encryption provider not found for key [%d]", key));
        return provider.decrypt(key, data);
    }

    @Override
    public boolean isEnabled(int orgId) {
        return this.activeOrgKeys.containsKey(orgId);
    }

    @Override
    public boolean isRotating(int orgId) {
        // Like key, this throws NullPointerException for an org with no active setting.
        return this.activeOrgKeys.get(orgId).rotating;
    }

    @Override
    public boolean supportFiles(int orgId) {
        // Unlike isRotating, this checks for the org first and answers false when it has no active
        // setting.
        return this.activeOrgKeys.containsKey(orgId) && this.activeOrgKeys.get(orgId).supportFiles;
    }

    @Override
    public String generate(int orgId, String settings) throws Exception {
        // Only ENAAS and WA can create keys, and AWSKMS or any other name throws. The provider
        // built here is not put in either map, so generating a key does not change what this
        // service can encrypt or decrypt.
        JsonNode providerSetting = mapper.readTree(settings);
        boolean rotating = providerSetting.has("rotating") && providerSetting.get("rotating").asBoolean();
        String providerName = providerSetting.get("provider").asText();
        JsonNode config = providerSetting.get("config");

        String dataKey;
        switch (providerName) {
            case "ENAAS":
                EnaasEncryptionProviderImpl enaasProvider = new EnaasEncryptionProviderImpl(config);
                dataKey = enaasProvider.generate();
                break;
            case "WA":
                WAEncryptionProviderImpl waProvider = new WAEncryptionProviderImpl(config);
                dataKey = waProvider.generate();
                break;
            default:
                throw new RuntimeException("Not supported for - " + providerName);
        }
        return dataKey;
    }

    /**
     * Entry in activeOrgKeys for one org: the active key id and the two flags read from the
     * application setting JSON.
     */
    private static class ProviderSetting {
        private Integer currentActiveKey;
        private boolean rotating;
        private boolean supportFiles;
        public ProviderSetting(Integer currentActiveKey, boolean rotating, boolean supportFiles) {
            this.currentActiveKey = currentActiveKey;
            this.rotating = rotating;
            this.supportFiles = supportFiles;
        }
    }

}
