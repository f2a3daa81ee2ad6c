/*
 * Brings up the test environment, the mobile server on port 9090 and the wifi server, then gives
 * helpers that write media files into one temporary directory and send plain HTTP requests.
 * start() must run first: file(), picture() and video() place their files under tmp, which start()
 * creates. wifi() builds its base URL from the IP and port that ServerConfig holds once the wifi
 * server has bound.
 */
package app.core;

import static org.junit.Assert.assertNotEquals;

import java.awt.image.BufferedImage;
import java.io.*;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Random;

import javax.imageio.ImageIO;

import com.renlato.TestEnv;

/** Starts the mobile and wifi servers as the program does, makes media files, sends requests. */
class ServerFixture {

	static final String MOBILE = "http://localhost:9090";
	static File tmp;

	/**
	 * Polls at most 100 times with 100 ms sleeps, so for about ten seconds. If the port is still 0
	 * after that, the assertion fails setup.
	 */
	static void start() throws Exception {
		TestEnv.start();
		MobileServer.getInstance().start();
		spark.Spark.awaitInitialization();
		// stop() must never run before the wifi server has bound (port 0 matches every socket)
		for (int i = 0; i < 100 && ServerConfig.serverPort == 0; i++) {
			Thread.sleep(100);
		}
		assertNotEquals("wifi server bound", 0, ServerConfig.serverPort);
		tmp = Files.createTempDirectory("h4test").toFile();
		// File.deleteOnExit deletes in reverse order of registration, and a directory only goes if
		// it is empty by then. That is why file() also marks each file it hands out.
		tmp.deleteOnExit();
	}

	static File file(String name) {
		File f = new File(tmp, name);
		f.deleteOnExit();
		return f;
	}

	/** Noise: a 1600x1200 PNG is MBs */
	static File picture(String name, int w, int h, String format) throws IOException {
		BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		// Seeding with the width makes the noise repeat: two pictures with the same dimensions get
		// identical pixels.
		Random r = new Random(w);
		for (int i = 0; i < w * h; i++) {
			// Pixel i sits at column i % w, row i / w, and nextInt(0x1000000) picks any 24-bit RGB
			// value. For w = 64, i = 70 lands at (6, 1).
			im.setRGB(i % w, i / w, r.nextInt(0x1000000));
		}
		File f = file(name);
		ImageIO.write(im, format, f);
		return f;
	}

	static File video(String name) throws Exception {
		File f = file(name);
		// Needs ffmpeg on the PATH. waitFor blocks until the process exits, so the file is written
		// before it is returned.
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=1:size=320x240", "-y",
				f.getPath()).inheritIO().start().waitFor();
		return f;
	}

	static class Res {
		int code;
		String type;
		long length;
		byte[] body;
	}

	/** GET, or POST of a form body */
	static Res call(String url, String body) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setReadTimeout(20000);
		if (body != null) {
			// Turning on output makes HttpURLConnection send a POST with this body; a null body
			// leaves it a GET.
			c.setDoOutput(true);
			c.getOutputStream().write(body.getBytes("UTF-8"));
		}
		Res r = new Res();
		r.code = c.getResponseCode();
		r.type = c.getContentType();
		// Is -1 when the response carries no Content-Length header.
		r.length = c.getContentLengthLong();
		// Bodies of 400 and above are only readable through getErrorStream, which may return null;
		// in that case the body is an empty array.
		try (InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream()) {
			r.body = in == null ? new byte[0] : in.readAllBytes();
		}
		return r;
	}

	static String wifi() {
		return "http://" + ServerConfig.serverIp + ":" + ServerConfig.serverPort;
	}
}
