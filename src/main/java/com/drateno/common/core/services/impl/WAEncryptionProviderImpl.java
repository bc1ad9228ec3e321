/*
 * Provider that transforms bytes by prepending or removing the UTF-8 bytes of a key detail string,
 * looked up by key id.
 */
package com.drateno.common.core.services.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.drateno.common.core.entities.EncryptionSetting;
import com.drateno.common.core.services.EncryptionProvider;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class WAEncryptionProviderImpl implements EncryptionProvider {

    private final Map<Integer, String> keyMap = new HashMap<>();

    public WAEncryptionProviderImpl(JsonNode clientSetting, List<EncryptionSetting> keySettings) {
        for (EncryptionSetting keySetting : keySettings) {
            keyMap.put(keySetting.getDataEncryptionKeyId(), keySetting.getDataEncryptionKeyDetail());
        }
    }

    /**
     * This form leaves keyMap empty, so encrypt and decrypt fail on it; the service uses it only
     * for generate.
     */
    public WAEncryptionProviderImpl(JsonNode providerSetting) {
    }

    // Prefixes the data with the key bytes
    @Override
    public byte[] encrypt(int key, byte[] data) {
        String keyData = keyData(key);
        byte[] keyBytes = keyData.getBytes(StandardCharsets.UTF_8);
        // For a 5-character key detail and 3 data bytes, the result is 8 bytes: key bytes at 0 to
        // 4 and data at 5 to 7.
        byte[] result = new byte[keyBytes.length + data.length];
        System.arraycopy(keyBytes, 0, result, 0, keyBytes.length);
        System.arraycopy(data, 0, result, keyBytes.length, data.length);
        return result;
    }

    // Strips the key-length prefix from the data
    @Override
    public byte[] decrypt(int key, byte[] data) {
        String keyData = keyData(key);
        byte[] keyBytes = keyData.getBytes(StandardCharsets.UTF_8);
        // Input shorter than the key bytes gives a negative array size, and the call throws.
        byte[] result = new byte[data.length - keyBytes.length];
        System.arraycopy(data, keyBytes.length, result, 0, result.length);
        return result;
    }

    private  String keyData(int key) {
        return this.keyMap.get(key);
    }

    public String generate() {
        // Returns the first 5 characters of a random UUID, which are hex digits.
        return UUID.randomUUID().toString().substring(0, 5);
    }
}
