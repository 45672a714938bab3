package cn.callebex.n2ping.core.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.SecureRandom;

/**
 * Encoding of the access-log lines sent to the entrance on port 9998.
 */
public class EnDecryptUtil {
    private static final SecureRandom sRandom = new SecureRandom();

    /**
     * A random key byte k is chosen for each call; the result is Base64 (no line breaks) of k
     * followed by every UTF-8 byte of the text XORed with k. The receiver reads k from the first
     * decoded byte and XORs the rest with it.
     */
    public static String RndEncrypt(String text) {
        byte[] plain = text.getBytes(Charset.forName("UTF-8"));
        byte[] out = new byte[plain.length + 1];
        byte key = (byte) sRandom.nextInt(256);
        out[0] = key;
        for (int i = 0; i < plain.length; i++) {
            out[i + 1] = (byte) (plain[i] ^ key);
        }
        return Base64.encodeToString(out, Base64.NO_WRAP);
    }
}
