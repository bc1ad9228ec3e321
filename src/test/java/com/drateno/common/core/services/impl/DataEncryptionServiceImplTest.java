/*
 * Tests DataEncryptionServiceImpl with settings parsed from JSON. It covers which key is active
 * for an org, the rotating and file flags, and round trips of strings and bytes for the WA and
 * ENAAS providers. It also covers key generation per provider and the errors raised for
 * conflicting settings, unknown providers and unknown key ids. The setting helper is reused by the
 * KMS test in the same package.
 */
package com.drateno.common.core.services.impl;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.drateno.common.core.entities.EncryptionSetting;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class DataEncryptionServiceImplTest {

    static final ObjectMapper mapper = new ObjectMapper();

    /**
     * WA turns on rotating and supportFiles; org 2's setting in the first test leaves both out and
     * is expected to report false for each.
     */
    static final String WA = "{\"provider\":\"WA\",\"rotating\":true,\"supportFiles\":true,\"config\":{}}";
    static final String ENAAS = "{\"provider\":\"ENAAS\",\"config\":{\"url\":\"https://enaas.test\",\"appId\":\"app\","
            + "\"roleId\":\"role\",\"secretId\":\"secret\",\"masterKey\":\"master\"}}";

    private final DataEncryptionServiceImpl service = new DataEncryptionServiceImpl();

    // Reads a setting from JSON text, as a caller loads it
    static EncryptionSetting setting(int orgId, int applicationSettingId, int keyId, String applicationSetting,
                                     String keyDetail, boolean active) throws Exception {
        // Building the JSON with ObjectNode escapes the nested setting JSON as plain string
        // values, so each setting passes through EncryptionSetting's Jackson mapping rather than a
        // constructor.
        String json = mapper.createObjectNode().put("orgId", orgId).put("applicationSettingId", applicationSettingId)
                .put("dataEncryptionKeyId", keyId).put("applicationSetting", applicationSetting)
                .put("dataEncryptionKeySetting", keyDetail).put("active", active).toString();
        return mapper.readValue(json, EncryptionSetting.class);
    }

    @Test
    void waKeysEncryptAndDecrypt() throws Exception {
        // Org 1 has inactive key 100 and active key 101, org 2 has one active key, and org 3 has
        // none. So key(1) must pick 101, and org 3 must read as disabled without file support.
        service.init(List.of(setting(1, 10, 100, WA, "old-key", false), setting(1, 10, 101, WA, "new-key", true),
                setting(2, 20, 200, "{\"provider\":\"WA\",\"config\":{}}", "org-2-key", true)));

        assertEquals(101, service.key(1));
        assertTrue(service.isEnabled(1));
        assertTrue(service.isRotating(1));
        assertTrue(service.supportFiles(1));
        assertFalse(service.isRotating(2));
        assertFalse(service.supportFiles(2));
        assertFalse(service.isEnabled(3));
        assertFalse(service.supportFiles(3));

        String encrypted = service.encrypt(101, "card 4111");
        // Encrypted text is recognized by the "< enc>" suffix; text without it comes back
        // unchanged from decrypt, as the check two lines down shows.
        assertTrue(encrypted.endsWith("< enc>"));
        assertEquals("card 4111", service.decrypt(101, encrypted));
        assertEquals("plain text", service.decrypt(101, "plain text"));

        byte[] data = "old file".getBytes(StandardCharsets.UTF_8);
        // Key 100 is inactive but still encrypts and decrypts bytes, so an older key stays usable
        // after the active one changes.
        assertArrayEquals(data, service.decrypt(100, service.encrypt(100, data)));
    }

    @Test
    void enaasGeneratedKeyEncryptsAndDecrypts() throws Exception {
        // The data key generated for org 5 is then stored as the key detail of setting 500, the
        // order a caller follows for ENAAS.
        String dataKey = service.generate(5, ENAAS);
        service.init(List.of(setting(5, 50, 500, ENAAS, dataKey, true)));

        String encrypted = service.encrypt(500, "card 4111");
        assertEquals("card 4111", service.decrypt(500, encrypted));

        byte[] data = "file content".getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = service.encrypt(500, data);
        // ISO-8859-1 maps every byte to one character, so this checks whether the plaintext
        // appears verbatim inside the ciphertext.
        assertFalse(new String(ciphertext, StandardCharsets.ISO_8859_1).contains("file content"));
        assertArrayEquals(data, service.decrypt(500, ciphertext));

        // Three zero bytes cannot be decrypted, and the message names the appId from the ENAAS
        // config and key id 500.
        RuntimeException failed = assertThrows(RuntimeException.class, () -> service.decrypt(500, new byte[3]));
        assertEquals("Decrypt failed. appId: app, keyId: 500 due to", failed.getMessage());
    }

    @Test
    void generateGivesWaKeyAndRefusesKms() throws Exception {
        assertFalse(service.generate(1, WA).isEmpty());
        RuntimeException e = assertThrows(RuntimeException.class,
                () -> service.generate(1, "{\"provider\":\"AWSKMS\",\"config\":{}}"));
        assertEquals("Not supported for - AWSKMS", e.getMessage());
    }

    @Test
    void badSettingsAndUnknownKeysAreRefused() throws Exception {
        // Two active settings in one org fail init even though their applicationSettingIds differ
        // (10 and 11).
        RuntimeException twoActive = assertThrows(RuntimeException.class,
                () -> service.init(List.of(setting(1, 10, 100, WA, "a", true), setting(1, 11, 110, WA, "b", true))));
        assertEquals("More than one active setting in org 1 found", twoActive.getMessage());

        RuntimeException unknownProvider = assertThrows(RuntimeException.class,
                () -> service.init(List.of(setting(1, 10, 100, "{\"provider\":\"XYZ\",\"config\":{}}", "a", true))));
        assertEquals("Unsupported provider - XYZ", unknownProvider.getMessage());

        // The same instance is initialized again after the failed calls; an unknown key id such as
        // 999 then gives IllegalArgumentException.
        service.init(List.of(setting(1, 10, 100, WA, "a", true)));
        assertThrows(IllegalArgumentException.class, () -> service.encrypt(999, "data"));
    }
}
