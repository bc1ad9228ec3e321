/*
 * Runs DataEncryptionServiceImpl with the AWSKMS provider against a KmsStubServer that is started
 * once for the class and holds only key id "key-1". Before the tests, a regions override file
 * points the AWS SDK at the server's local HTTPS port, and certificate checks are turned off
 * because the server's certificate is self-signed. The test then round-trips a string and bytes,
 * and checks that a key the server does not hold fails when it is used.
 */
package com.drateno.common.core.services.impl;

import com.amazonaws.services.kms.model.NotFoundException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import kms.KmsStubServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static com.drateno.common.core.services.impl.DataEncryptionServiceImplTest.setting;
import static org.junit.jupiter.api.Assertions.*;

class KmsEncryptionProviderImplTest {

    private static final String KMS = "{\"provider\":\"AWSKMS\",\"config\":"
            + "{\"userIamRole\":false,\"apiKey\":\"test-key\",\"apiSecret\":\"test-secret\"}}";

    private static KmsStubServer kms;

    // Points the AWS SDK's kms endpoint for ap-south-1 at the stand-in
    @BeforeAll
    static void startKms() throws Exception {
        kms = new KmsStubServer("key-1");
        // The Hostname carries the port the server picked, and Http set to false makes the SDK use
        // HTTPS; both system properties are set before any test creates a client.
        Path regions = Files.createTempFile("regions", ".xml");
        Files.writeString(regions, "<XmlFile><Regions><Region><Name>ap-south-1</Name><Endpoint>"
                + "<ServiceName>kms</ServiceName><Http>false</Http><Https>true</Https>"
                + "<Hostname>localhost:" + kms.getPort() + "</Hostname></Endpoint></Region></Regions></XmlFile>");
        System.setProperty("com.amazonaws.regions.RegionUtils.fileOverride", regions.toString());
        System.setProperty("com.amazonaws.sdk.disableCertChecking", "true");
    }

    @AfterAll
    static void stopKms() {
        kms.close();
    }

    @Test
    void kmsKeyEncryptsAndDecrypts() throws Exception {
        DataEncryptionServiceImpl service = new DataEncryptionServiceImpl();
        // Only key 700 is active, so key(7) gives 700. Setting 701 names a key the server lacks,
        // yet init accepts it.
        service.init(List.of(setting(7, 70, 700, KMS, "key-1", true), setting(7, 70, 701, KMS, "no-such-key", false)));

        String encrypted = service.encrypt(service.key(7), "card 4111");
        assertEquals("card 4111", service.decrypt(700, encrypted));

        byte[] data = "file content".getBytes(StandardCharsets.UTF_8);
        byte[] ciphertext = service.encrypt(700, data);
        assertFalse(new String(ciphertext, StandardCharsets.ISO_8859_1).contains("file content"));
        assertArrayEquals(data, service.decrypt(700, ciphertext));

        // The server answers 400 with __type NotFoundException, which the SDK raises as that
        // exception class.
        assertThrows(NotFoundException.class, () -> service.encrypt(701, data));
    }
}
