/*
 * Encryption provider that sends each call to AWS KMS. The constructor builds a KMS client from
 * the config JSON and maps each key id to its key detail, which becomes the KMS key id in every
 * request. encrypt and decrypt wrap the input bytes, send one request each and return the backing
 * array of the response buffer.
 */
package com.drateno.common.core.services.impl;

import com.amazonaws.auth.AWSCredentialsProvider;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.auth.InstanceProfileCredentialsProvider;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.kms.AWSKMS;
import com.amazonaws.services.kms.AWSKMSClientBuilder;
import com.amazonaws.services.kms.model.DecryptRequest;
import com.amazonaws.services.kms.model.EncryptRequest;
import com.fasterxml.jackson.databind.JsonNode;
import com.drateno.common.core.entities.EncryptionSetting;
import com.drateno.common.core.services.EncryptionProvider;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KmsEncryptionProviderImpl implements EncryptionProvider {

    private final AWSKMS awsKmsClient;
    private final Map<Integer, String> keyMap = new HashMap<>();

    public KmsEncryptionProviderImpl(JsonNode clientSetting, List<EncryptionSetting> keySettings) throws IOException {
        this.awsKmsClient = initClient(clientSetting);
        for (EncryptionSetting keySetting : keySettings) {
            keyMap.put(keySetting.getDataEncryptionKeyId(), keySetting.getDataEncryptionKeyDetail());
        }
    }

    private AWSKMS initClient(JsonNode clientSetting) throws IOException {

        AWSCredentialsProvider credentialsProvider;
        // With userIamRole true, instance profile credentials are used and apiKey and apiSecret
        // are not read; otherwise both must be present.
        boolean userIamRole = clientSetting.get("userIamRole").asBoolean();
        if (userIamRole) {
            credentialsProvider = InstanceProfileCredentialsProvider.getInstance();
        } else {
            String apiKey = clientSetting.get("apiKey").asText();
            String apiSecret = clientSetting.get("apiSecret").asText();
            credentialsProvider = new AWSStaticCredentialsProvider(new BasicAWSCredentials(apiKey, apiSecret));
        }

        return AWSKMSClientBuilder.standard()
                .withCredentials(credentialsProvider)
                .withRegion(Regions.AP_SOUTH_1)
                .build();
    }

    @Override
    public byte[] encrypt(int key, byte[] data) {

        ByteBuffer plaintext = ByteBuffer.wrap(data);
        EncryptRequest req = new EncryptRequest().withKeyId(awsKey(key)).withPlaintext(plaintext);
        return awsKmsClient.encrypt(req).getCiphertextBlob().array();
    }

    @Override
    public byte[] decrypt(int key, byte[] data) {
        ByteBuffer byteBuffer = ByteBuffer.wrap(data);
        DecryptRequest decryptRequest = new DecryptRequest()
                .withKeyId(awsKey(key))
                .withCiphertextBlob(byteBuffer);
        return awsKmsClient.decrypt(decryptRequest)
                .getPlaintext().array();
    }

    private  String awsKey(int key) {
        // An unknown key id gives null, which leaves the key id unset in the request.
        return keyMap.get(key);
    }

}
