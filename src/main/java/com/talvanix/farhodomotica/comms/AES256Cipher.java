/*
 * Encrypts and decrypts byte arrays with AES in CBC mode and PKCS5 padding, using one key and IV
 * fixed when the object is built. Each call creates and initialises a fresh Cipher, so no cipher
 * state carries over between calls and the same instance can both encrypt and decrypt.
 */
package com.talvanix.farhodomotica.comms;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AES256Cipher {

    AlgorithmParameterSpec ivSpec = null;
    SecretKeySpec key = null; // Key encriptación

    /**
     * The key length picks the AES variant (16, 24 or 32 bytes), and CBC init rejects an IV that
     * is not 16 bytes.
     */
    public AES256Cipher(byte[] iv, byte[] key){
        this.ivSpec = new IvParameterSpec(iv);
        this.key = new SecretKeySpec(key, "AES");
    }

    public byte[] encrypt(byte[] bytes) throws NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException e) {

        }
        //Procedemos a encriptar
        cipher.init(Cipher.ENCRYPT_MODE, key, ivSpec);
        // Padding always adds 1 to 16 bytes, so a 20-byte input gives 32 bytes and a 32-byte input
        // gives 48.
        return cipher.doFinal(bytes);
    }

    public byte[] decrypt(byte[] bytes) throws NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException, IllegalBlockSizeException, BadPaddingException {
        //Creamos el generador de encriptación
        Cipher cipher = null;
        try {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (NoSuchAlgorithmException e) {

        }
        // Input must be a whole number of 16-byte blocks ending in valid padding, otherwise
        // doFinal throws IllegalBlockSizeException or BadPaddingException.
        cipher.init(Cipher.DECRYPT_MODE, key, ivSpec);
        return cipher.doFinal(bytes);
    }
}
