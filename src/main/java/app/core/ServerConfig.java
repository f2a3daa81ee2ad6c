/*
 * Process-wide static settings: the file server address, which WifiProbeThread fills in once
 * bound, session values, and a MIME lookup by extension.
 */
package app.core;

import com.google.common.io.Files;
import com.renlato.util.FileUtil;

/**
 * @ClassName ServerConfig
 * @Description 服务配置项
 */
public class ServerConfig {

	private static String defaultMime = "*/*";

	public static String serverIp = "127.0.0.1";
	public static String sessionId = "0";
	public static String sessionKey = "0";
	public static int serverPort = 0;

	public static String mimeTypeOf(String fpath) {

		if (fpath == null)
			return defaultMime;

		String name = Files.getFileExtension(fpath);
		if (FileUtil.isVideo(name)) {
			return "video/*";

		} else if (FileUtil.isPicture(name)) {

			return "image/*";
		} else {
			return defaultMime;
		}
	}

	public static String getSessionId() {
		return sessionId;
	}

	public static String getSessionKey() {
		return sessionKey;
	}

}
