/*
 * Per-org encryption contract: init loads key settings, key returns an org's active key id,
 * encrypt and decrypt work on strings or bytes by key id, and generate creates a new data key.
 */
package com.drateno.common.core.services;

import com.drateno.common.core.entities.EncryptionSetting;

import java.util.List;

public interface DataEncryptionService {

    void init(List<EncryptionSetting> settings) throws Exception;

    int key(int orgId);

    String encrypt(int key, String data);

    String decrypt(int key, String data);

    byte[] encrypt(int key, byte[] data);

    byte[] decrypt(int key, byte[] data);

    boolean isEnabled(int orgId);

    boolean isRotating(int orgId);

    boolean supportFiles(int orgId);

    String generate(int orgId, String settings) throws Exception;

}
