/*
 * Loads license data by decrypting the Base64 text in package/license.txt with the RSA public key
 * from the X.509 certificate package/license.crt, both under AppConfig.baseDir. The result is kept
 * in a static field that getLicenseData returns, so it stays null until a loadLicense call
 * succeeds. Every failure, including empty text, a missing certificate or any exception, makes
 * loadLicense return false.
 */
package license;

import com.renlato.AppConfig;
import com.renlato.util.FileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.h2.util.StringUtils;

public class LicenseManager {

    Logger logger = Logger.getLogger(this.getClass());

    public static String licenseFilePath = AppConfig.baseDir + File.separator +
            "package" + File.separator + "license.crt";

    public static String licenseTextPath = AppConfig.baseDir + File.separator +
            "package" + File.separator + "license.txt";

    /**
     * Shared by all instances and written only by a successful loadLicense.
     */
    private static String licenseData;

    private static LicenseManager instance;

    /**
     * Creates the single instance lazily on the first call.
     */
    public static LicenseManager getInstance() {

        if (instance == null) {
            instance = new LicenseManager();
        }

        return instance;
    }

    public String getLicenseData() {
        return licenseData;
    }

    public boolean loadLicense() {

        String key = FileUtil.readText(licenseTextPath);

        // 本地资源未有密钥
        if (StringUtils.isNullOrEmpty(key)) {
            logger.error("key->license is empty");
            return false;
        }

        FileInputStream in = null;

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            File licenseFile = new File(licenseFilePath);

            if (!licenseFile.exists()) {
                return false;
            }

            in = new FileInputStream(licenseFilePath);

            X509Certificate x509Certificate = (X509Certificate) cf.generateCertificate(in);

            Map<String, Object> keyMap = new HashMap(2);
            keyMap.put("RSAPublicKey", (RSAPublicKey) x509Certificate.getPublicKey());

            // The certificate key is re-encoded as Base64 because RsaUtils takes keys as strings.
            // The map key matches the name encodePublicKey reads.
            String licensePublicKey = RsaUtils.encodePublicKey(keyMap);

            // The decrypted bytes pass through hexBytesToString before being stored.
            licenseData = RsaUtils.hexBytesToString(
                    RsaUtils.decryptWithPublicKey(RsaUtils.decodeBase64(key), licensePublicKey));

            return true;

        } catch (CertificateException | FileNotFoundException e) {
            logger.error("key->CertificateException or FileNotFoundException:" + e.getMessage());

            return false;
        } catch (Exception e) {
            logger.error("key->Exception:" + e.getMessage());

            return false;
        } finally {
            // Closes the stream on every path after it was opened; an error while closing is
            // ignored.
            try {
                if (in != null) {
                    in.close();
                }
            } catch (IOException e) {
            }
        }
    }

    public static void main(String[] args) {
        LicenseManager.getInstance().loadLicense();
    }
}
