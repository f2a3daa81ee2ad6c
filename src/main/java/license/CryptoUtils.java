/*
 * Static helpers for Base64, MD5 and SHA digests, HmacMD5 keys and MACs, and hex formatting of
 * byte arrays. HMAC keys travel as Base64 strings: generateHmacKey encodes one, and hmacMd5
 * decodes it back before keying the Mac. RsaUtils extends this class and reuses its Base64 and hex
 * helpers.
 */
package license;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class CryptoUtils {
    private static final String SHA_ALGORITHM = "SHA";
    private static final String MD5_ALGORITHM = "MD5";
    private static String HEX_DIGITS = "0123456789ABCDEF";
    public static final String HMAC_MD5_ALGORITHM = "HmacMD5";

    public CryptoUtils() {
    }

    /**
     * Uses the basic Base64 alphabet; malformed input throws IllegalArgumentException.
     */
    public static byte[] decodeBase64(String str) throws Exception {
        return Base64.getDecoder().decode(str);
    }

    public static String encodeBase64(byte[] data) throws Exception {
        return Base64.getEncoder().encodeToString(data);
    }

    public static byte[] md5(byte[] data) throws Exception {
        MessageDigest digest = MessageDigest.getInstance("MD5");
        digest.update(data);
        return digest.digest();
    }

    public static byte[] sha(byte[] data) throws Exception {
        // The JCA resolves the name "SHA" to SHA-1.
        MessageDigest digest = MessageDigest.getInstance("SHA");
        digest.update(data);
        return digest.digest();
    }

    public static String generateHmacKey() throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("HmacMD5");
        SecretKey secretKey = generator.generateKey();
        return encodeBase64(secretKey.getEncoded());
    }

    public static byte[] hmacMd5(byte[] data, String hmacKey) throws Exception {
        // The key string must be Base64, as produced by generateHmacKey.
        SecretKey secretKey = new SecretKeySpec(decodeBase64(hmacKey), "HmacMD5");
        Mac mac = Mac.getInstance(secretKey.getAlgorithm());
        mac.init(secretKey);
        return mac.doFinal(data);
    }

    public static String hexBytesToString(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder("");
        // Null or empty input returns null, not an empty string.
        if (bytes != null && bytes.length > 0) {
            for(int i = 0; i < bytes.length; ++i) {
                // Masking with 255 maps each signed byte to 0–255, and a single digit gets a
                // leading zero: byte -1 gives "ff" and byte 10 gives "0a".
                String digits = Integer.toHexString(bytes[i] & 255);
                if (digits.length() < 2) {
                    hex.append(0);
                }

                hex.append(digits);
            }

            hex = new StringBuilder(hex.toString());
            ByteArrayOutputStream out = new ByteArrayOutputStream(hex.length() / 2);

            for(int i = 0; i < hex.length(); i += 2) {
                out.write(HEX_DIGITS.indexOf(hex.charAt(i)) << 4 | HEX_DIGITS.indexOf(hex.charAt(i + 1)));
            }

            return new String(out.toByteArray());
        } else {
            return null;
        }
    }
}
