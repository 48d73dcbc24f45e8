/*
 * Turns strings into lowercase hex digests with MD5 or SHA-1, or into AES-CBC ciphertext in
 * Base64. encryptAES256 relies on rightPadding, because the cipher is built without padding and
 * accepts only whole 16-byte blocks. encryptAES256, encryptMD5 and encryptSHA1 catch their own
 * exceptions and return an empty string on failure.
 */
package hk.edu.lorsatix.dbsandroidlibrary.tools.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class EncryptUtil {

    public static String convertLinkForURL(String url) {
        // Swaps the two Base64 characters that are not URL-safe, so "a+b/c" becomes "a-b_c"; '='
        // padding and line breaks are left as they are.
        url = url.replace("+", "-");
        return url.replace("/", "_");
    }

    public static String encryptAES256(String s) {
        String encStr = "";
        try {
            final String private_key = "REPLACE_WITH_32_BYTE_AES_KEY____",
                    salt = "REPLACE_WITH_IV_";
            SecretKeySpec keySpec = new SecretKeySpec(private_key.getBytes("UTF-8"), "AES");
            Cipher c = Cipher.getInstance("AES/CBC/NoPadding");
            IvParameterSpec ivSpec = new IvParameterSpec(salt.getBytes("UTF-8"));
            c.init(Cipher.ENCRYPT_MODE, keySpec, ivSpec);
            byte[] encrypted = c.doFinal(rightPadding(s).getBytes("UTF-8"));
            // Base64.DEFAULT wraps the output into lines and ends it with a newline.
            encStr = Base64.encodeToString(encrypted, Base64.DEFAULT);
        } catch (Exception ex) {
        }
        return encStr;
    }

    public static String encryptMD5(String s) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(s.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                // Masking with 0xFF undoes sign extension, so byte -1 gives "ff" and not
                // "ffffffff"; the loop then turns a one-digit value such as 5 into "05", keeping
                // two digits per byte.
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    public static String encryptSHA1(String s) {
        String digest = "";
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            // getBytes() uses the platform default charset, so non-ASCII input hashes the same
            // only where that charset matches.
            md.update(s.getBytes());
            byte[] messageDigest = md.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aMessageDigest : messageDigest) {
                String h = Integer.toHexString(0xFF & aMessageDigest);
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            digest = hexString.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return digest;
    }

    public static String rightPadding(String p) {
        int i = p.getBytes(Charset.forName("UTF-8")).length;
        // The target length for ASCII "abc" is 16 - 3 + 3 = 16. A 16-byte string gets 16 - 0 + 16
        // = 32, a whole extra block rather than none.
        int needed = 16 - (i % 16) + p.length();
        return StringUtil.rightPadding(p, needed, "0");
    }

}
