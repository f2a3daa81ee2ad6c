/*
 * Static helpers with no shared mutable state. They cover UTF-8 text reading and writing, a sleep
 * that keeps the interrupt flag, string shortening and proportional scaling. They also classify
 * files by extension and encrypt tokens with the public key of the certificate at
 * LicenseManager.licenseFilePath. Read and encrypt failures come back as null; write failures are
 * only logged.
 */
package com.renlato.util;

import com.google.common.base.Strings;
import com.google.common.io.Files;
import com.renlato.AppConfig;

import license.LicenseManager;
import license.RsaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * 文件、文件类型、机器号与通信令牌的工具方法
 */
public class FileUtil {

	private static Logger logger = Logger.getLogger(FileUtil.class);

	// 与 MediaFileFilter 相同的扩展名
	private static final List<String> VIDEO_EXTS = Arrays.asList("avi", "mkv", "mp4", "wmv", "mov", "rm", "mpg", "mpg2", "flv", "rmvb");
	/**
	 * Extensions are stored lowercase without a dot, and the is* checks lower-case their argument
	 * before looking it up.
	 */
	private static final List<String> PICTURE_EXTS = Arrays.asList("jpg", "jpeg", "gif", "png");
	private static final List<String> COMPRESSED_EXTS = Arrays.asList("rar", "zip");

	/**
	 * 机器号：系统盘卷序列号
	 */
	public static String getMachineNum() {
		return ShellCommands.readVolumeSerial("vol");
	}

	/**
	 * 读取整个文本文件(UTF-8)，文件不存在或读取失败时返回 null
	 */
	public static String readFile(File file) {
		try {
			return Files.asCharSource(file, StandardCharsets.UTF_8).read();
		} catch (IOException e) {
			return null;
		}
	}

	public static String readFile(String path) {
		return readFile(new File(path));
	}

	/**
	 * 读取文本并去掉首尾空白，文件不存在时返回 null
	 */
	public static String readText(String path) {
		String text = readFile(path);
		return text == null ? null : text.trim();
	}

	public static void writeFile(String text, File file) {
		try {
			// Failures are logged and swallowed, so the caller gets no signal that the file was
			// not written.
			Files.asCharSink(file, StandardCharsets.UTF_8).write(text);
		} catch (IOException e) {
			logger.error("writeFile " + file + ": " + e.getMessage());
		}
	}

	public static void pause(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so the caller's thread can
			// still see the interruption; the pause then ends early.
			Thread.currentThread().interrupt();
		}
	}

	/**
	 * 超过 maxWidth 个字符时截断并接上 marker
	 */
	public static String abbreviate(String text, int maxWidth, String marker) {
		if (text == null || text.length() <= maxWidth) {
			return text;
		}
		// maxWidth must be at least marker.length(), or the substring end is negative and the call
		// throws. Example: "abcdefghij", 6, "..." keeps 3 characters and returns "abc...", exactly
		// 6 long.
		return text.substring(0, maxWidth - marker.length()) + marker;
	}

	/**
	 * 按比例缩放到 maxWidth x maxHeight 以内，返回 {宽, 高}
	 */
	public static double[] scaleToFit(double width, double height, double maxWidth, double maxHeight) {
		// Taking the smaller ratio keeps both sides within bounds. The ratio can exceed 1, so
		// small sizes are enlarged. Example: 1600x1200 into 900x700 gives min(0.5625, 0.583) =
		// 0.5625, which yields 900x675.
		double ratio = Math.min(maxWidth / width, maxHeight / height);
		return new double[] { width * ratio, height * ratio };
	}

	public static boolean isVideo(String ext) {
		return ext != null && VIDEO_EXTS.contains(ext.toLowerCase());
	}

	public static boolean isPicture(String ext) {
		return ext != null && PICTURE_EXTS.contains(ext.toLowerCase());
	}

	/**
	 * 压缩包(漫画、写真)：同时进入图片与视频两个索引
	 */
	public static boolean isCompressed(String ext) {
		return ext != null && COMPRESSED_EXTS.contains(ext.toLowerCase());
	}

	/**
	 * SFILE.FILETYPE：1 视频(视频索引)，其余 0(图片索引)
	 */
	public static int getFileType(String path) {
		// Guava returns the text after the last dot, without the dot. "Clip.MP4" gives "MP4",
		// which matches as "mp4", so the result is 1. "set.zip", or a name with no dot, gives 0.
		return isVideo(Files.getFileExtension(path)) ? 1 : 0;
	}

	/**
	 * 令牌后缀：本机机器号
	 */
	public static String getTokenKey() {
		// A null currentName becomes the empty string, so callers can concatenate without a null
		// check.
		return Strings.nullToEmpty(AppConfig.currentName);
	}

	/**
	 * 用 package/license.crt 的公钥加密令牌(Base64)，无法加密时返回 null
	 */
	public static String encryptToken(String token) {
		// The certificate's public key goes into a map under RsaUtils.PUBLIC_KEY because
		// encodePublicKey reads it from that map. Any exception, including a missing file, a bad
		// certificate or a null token, is logged and turned into null.
		try (InputStream in = new FileInputStream(LicenseManager.licenseFilePath)) {
			Map<String, Object> keyMap = new HashMap<String, Object>(2);
			keyMap.put(RsaUtils.PUBLIC_KEY, CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey());
			return RsaUtils.encodeBase64(RsaUtils.encryptWithPublicKey(token.getBytes(StandardCharsets.UTF_8),
					RsaUtils.encodePublicKey(keyMap)));
		} catch (Exception e) {
			logger.error("encryptToken: " + e.getMessage());
			return null;
		}
	}

	/**
	 * package/windows 下的提示图标
	 */
	public static String tipIconName() {
		return "tip_64px.png";
	}
}
