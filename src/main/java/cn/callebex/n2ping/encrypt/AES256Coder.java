/*
 * Encrypts outgoing API text and decrypts incoming bodies with one fixed key. encode prepends a
 * fresh IV to the ciphertext and Base64-encodes the whole, and decode splits that same layout
 * back, so both sides must agree on the 16-byte IV prefix. Either method catches any exception and
 * returns an empty array instead of throwing.
 */
package cn.callebex.n2ping.encrypt;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Codec of the API protocol: every request field "info" and every response body is
 * Base64(IV + AES-256-CBC/PKCS5(UTF-8 text)), with the 16-byte IV chosen at random per message.
 */
public class AES256Coder {
    private static final String KEY = "cn.callebex.n2ping.l3client.2018";   // 32 bytes: AES-256
    private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
    private static final Charset UTF8 = Charset.forName("UTF-8");
    private static final SecureRandom RANDOM = new SecureRandom();

    public static byte[] encode(String text) {
        try {
            byte[] iv = new byte[16];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF8), "AES"), new IvParameterSpec(iv));
            byte[] enc = cipher.doFinal(text.getBytes(UTF8));
            // Output layout is the IV in bytes 0-15, then the ciphertext. For example, a 5-byte
            // text pads to 16 ciphertext bytes, giving 32 bytes in all and 44 Base64 characters.
            byte[] all = new byte[iv.length + enc.length];
            System.arraycopy(iv, 0, all, 0, iv.length);
            System.arraycopy(enc, 0, all, iv.length, enc.length);
            return Base64.encode(all, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }

    public static byte[] decode(String text) {
        try {
            // trim removes whitespace around the body, such as a trailing newline, before it is
            // decoded.
            byte[] all = Base64.decode(text.trim(), Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getBytes(UTF8), "AES"), new IvParameterSpec(all, 0, 16));
            // Decryption starts at byte 16, after the IV. Input shorter than the IV throws here
            // and so returns an empty array.
            return cipher.doFinal(all, 16, all.length - 16);
        } catch (Exception e) {
            e.printStackTrace();
            return new byte[0];
        }
    }
}
