/*
 * A backend that encrypts or decrypts raw bytes with the key identified by an integer id.
 */
package com.drateno.common.core.services;

public interface EncryptionProvider {

    byte[] encrypt(int key, byte[] data);
    byte[] decrypt(int key, byte[] data);

}
