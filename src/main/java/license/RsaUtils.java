/*
 * Static RSA helpers over Base64 key strings. Private keys are read as PKCS#8 encodings and public
 * keys as X.509 encodings, then used for MD5withRSA signatures or for Cipher encryption and
 * decryption with either key. generateKeyPair returns a map under the PUBLIC_KEY and PRIVATE_KEY
 * names. encodePublicKey and encodePrivateKey turn those entries into the Base64 strings the other
 * methods take. LicenseManager uses encodePublicKey and decryptWithPublicKey to read data
 * encrypted with the matching private key.
 */
package license;

import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;

public class RsaUtils extends CryptoUtils {
    public static final String RSA_ALGORITHM = "RSA";
    public static final String SIGN_ALGORITHM = "MD5withRSA";
    public static final String PUBLIC_KEY = "RSAPublicKey";
    public static final String PRIVATE_KEY = "RSAPrivateKey";

    public RsaUtils() {
    }

    /**
     * Takes a Base64 PKCS#8 private key, such as encodePrivateKey's output, and returns the
     * signature as Base64.
     */
    public static String signWithPrivateKey(byte[] data, String privateKeyString) throws Exception {
        byte[] keyBytes = decodeBase64(privateKeyString);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initSign(privateKey);
        signature.update(data);
        return encodeBase64(signature.sign());
    }

    /**
     * signString must be the Base64 output of signWithPrivateKey. Returns false when the signature
     * does not match the data and key, and throws on malformed Base64 or key bytes.
     */
    public static boolean verifySignature(byte[] data, String publicKeyString, String signString) throws Exception {
        byte[] keyBytes = decodeBase64(publicKeyString);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Signature signature = Signature.getInstance("MD5withRSA");
        signature.initVerify(publicKey);
        signature.update(data);
        return signature.verify(decodeBase64(signString));
    }

    public static byte[] decryptWithPrivateKey(byte[] encryptedData, String privateKeyString) throws Exception {
        byte[] keyBytes = decodeBase64(privateKeyString);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        // The cipher is requested by the bare name "RSA", so the provider's default mode and
        // padding apply. Mode 2 is Cipher.DECRYPT_MODE.
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        cipher.init(2, privateKey);
        return cipher.doFinal(encryptedData);
    }

    public static byte[] decryptWithPublicKey(byte[] encryptedData, String publicKeyString) throws Exception {
        byte[] keyBytes = decodeBase64(publicKeyString);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // Mode 2 is Cipher.DECRYPT_MODE; with a public key it recovers data produced by
        // encryptWithPrivateKey.
        cipher.init(2, publicKey);
        return cipher.doFinal(encryptedData);
    }

    public static byte[] encryptWithPublicKey(byte[] data, String publicKeyString) throws Exception {
        byte[] keyBytes = decodeBase64(publicKeyString);
        X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PublicKey publicKey = keyFactory.generatePublic(keySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // Mode 1 is Cipher.ENCRYPT_MODE. One doFinal call covers the whole input, which RSA limits
        // to a single block.
        cipher.init(1, publicKey);
        return cipher.doFinal(data);
    }

    public static byte[] encryptWithPrivateKey(byte[] data, String privateKeyString) throws Exception {
        byte[] keyBytes = decodeBase64(privateKeyString);
        PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PrivateKey privateKey = keyFactory.generatePrivate(keySpec);
        Cipher cipher = Cipher.getInstance(keyFactory.getAlgorithm());
        // Mode 1 with the private key; decryptWithPublicKey reverses the output.
        cipher.init(1, privateKey);
        return cipher.doFinal(data);
    }

    public static String encodePrivateKey(Map<String, Object> keys) throws Exception {
        // If the entry is missing, key is null and getEncoded throws NullPointerException.
        Key key = (Key)keys.get("RSAPrivateKey");
        return encodeBase64(key.getEncoded());
    }

    public static String encodePublicKey(Map<String, Object> keys) throws Exception {
        Key key = (Key)keys.get("RSAPublicKey");
        return encodeBase64(key.getEncoded());
    }

    public static Map<String, Object> generateKeyPair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // Keys are 1024 bits, and each call creates a new random pair.
        generator.initialize(1024);
        KeyPair keyPair = generator.generateKeyPair();
        RSAPublicKey publicKey = (RSAPublicKey)keyPair.getPublic();
        RSAPrivateKey privateKey = (RSAPrivateKey)keyPair.getPrivate();
        // Entries use the same names that encodePublicKey and encodePrivateKey look up.
        Map keyMap = new HashMap(2);
        keyMap.put("RSAPublicKey", publicKey);
        keyMap.put("RSAPrivateKey", privateKey);
        return keyMap;
    }
}
