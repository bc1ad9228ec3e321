// Stand-in for the AWS KMS server, which can't be had here; see README.
// An HTTPS server on 127.0.0.1 (a self-signed certificate made with the JDK's keytool when it starts) that answers
// the KMS JSON-protocol actions TrentService.Encrypt and TrentService.Decrypt with AES-GCM, holding a random AES key
// for each key id that it is started with.
package kms;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class KmsStubServer implements AutoCloseable {

    private static final char[] STORE_PASSWORD = "kms-stub".toCharArray();
    private static final int IV_LENGTH = 12;
    private static final ObjectMapper mapper = new ObjectMapper();
    private static final SecureRandom random = new SecureRandom();

    private final Map<String, SecretKey> keys = new HashMap<>();
    private final HttpsServer server;

    public KmsStubServer(String... keyIds) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("AES");
        generator.init(256);
        for (String keyId : keyIds) {
            keys.put(keyId, generator.generateKey());
        }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(selfSignedContext()));
        server.createContext("/", this::handle);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        // No request signature or credentials are checked here, unlike AWS KMS, which rejects
        // requests whose signature does not match.
        String action = exchange.getRequestHeaders().getFirst("X-Amz-Target");
        JsonNode request = mapper.readTree(exchange.getRequestBody());
        // The key comes only from the request's KeyId, so a Decrypt that leaves KeyId out gets
        // NotFoundException here, whereas AWS KMS finds a symmetric key from the ciphertext blob.
        // Any EncryptionContext is ignored, while AWS KMS requires the same context on decrypt as
        // on encrypt.
        String keyId = request.path("KeyId").asText();
        SecretKey key = keys.get(keyId);
        ObjectNode response = mapper.createObjectNode();
        int status = 400;
        try {
            if (key == null) {
                response.put("__type", "NotFoundException").put("message", "Key '" + keyId + "' does not exist");
            } else if ("TrentService.Encrypt".equals(action)) {
                // KeyId is echoed as sent, whereas AWS KMS returns the key's ARN.
                response.put("KeyId", keyId).put("CiphertextBlob", seal(key, request.get("Plaintext").binaryValue()));
                status = 200;
            } else if ("TrentService.Decrypt".equals(action)) {
                response.put("KeyId", keyId).put("Plaintext", open(key, request.get("CiphertextBlob").binaryValue()));
                status = 200;
            } else {
                response.put("__type", "UnsupportedOperationException").put("message", action + " is not supported");
            }
        } catch (GeneralSecurityException e) {
            response.put("__type", "InvalidCiphertextException").put("message", e.getMessage());
        }
        byte[] body = response.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] seal(SecretKey key, byte[] plaintext) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(plaintext);
        return ByteBuffer.allocate(IV_LENGTH + sealed.length).put(iv).put(sealed).array();
    }

    private static byte[] open(SecretKey key, byte[] blob) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, blob, 0, IV_LENGTH));
        return cipher.doFinal(blob, IV_LENGTH, blob.length - IV_LENGTH);
    }

    private static SSLContext selfSignedContext() throws Exception {
        File store = File.createTempFile("kms-stub", ".p12");
        store.delete();
        String keytool = Paths.get(System.getProperty("java.home"), "bin", "keytool").toString();
        Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "kms", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", new String(STORE_PASSWORD)).inheritIO().start();
        if (process.waitFor() != 0) {
            throw new IllegalStateException("keytool could not make the stub's certificate");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keyStore.load(in, STORE_PASSWORD);
        } finally {
            store.delete();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, STORE_PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }
}
