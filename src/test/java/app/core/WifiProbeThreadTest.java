/*
 * Checks the wifi server's /smb= route, which streams a filed file's bytes with a wildcard MIME
 * type chosen by its kind. The route answers 404 for paths outside it, for missing or empty files
 * and for files that no dir holds. setUp files one video and one picture into the first dir that
 * DirDao returns. The last test starts a second probe thread on the port already taken and expects
 * it to move one port up and publish that port in ServerConfig.
 */
package app.core;

import static app.core.ServerFixture.call;
import static app.core.ServerFixture.wifi;
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import com.renlato.TestEnv;
import com.renlato.pojo.Dir;

import dao.DirDao;

import org.junit.BeforeClass;
import org.junit.Test;

public class WifiProbeThreadTest {

	static File clip, pic;

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
		clip = ServerFixture.video("clip.mp4");
		pic = ServerFixture.picture("a b.jpg", 64, 48, "jpg");
		Dir dir = DirDao.getInstance().findAll().get(0);
		TestEnv.file(clip, dir);
		TestEnv.file(pic, dir);
	}

	/**
	 * Compares the status, content type, declared length and every byte, so a truncated or
	 * re-encoded response fails.
	 */
	static void assertServes(String url, File f, String mime) throws Exception {
		ServerFixture.Res r = call(url, null);
		assertEquals(200, r.code);
		assertEquals(mime, r.type);
		assertEquals(f.length(), r.length);
		assertArrayEquals(Files.readAllBytes(f.toPath()), r.body);
	}

	@Test
	public void smbStreamsTheFileWithItsMimeType() throws Exception {
		assertServes(wifi() + "/smb=" + clip.getPath(), clip, "video/*");
		// The space in "a b.jpg" travels as %20, so the server has to decode the path before it
		// looks up the file.
		assertServes(wifi() + "/smb=" + pic.getParent() + "/a%20b.jpg", pic, "image/*");
	}

	@Test
	public void pathOutsideSmbAnswers404() throws Exception {
		// The file's path without the /smb= prefix must not be served.
		assertEquals(404, call(wifi() + clip.getPath(), null).code);
	}

	@Test
	public void missingEmptyOrUnfiledFileAnswers404() throws Exception {
		File empty = ServerFixture.file("empty.mp4");
		empty.createNewFile();
		// The empty file is filed like the others, so its 404 comes from its zero length rather
		// than from a missing row.
		TestEnv.file(empty, DirDao.getInstance().findAll().get(0));
		assertEquals(404, call(wifi() + "/smb=" + clip.getParent() + "/none.mp4", null).code);
		assertEquals(404, call(wifi() + "/smb=" + empty.getPath(), null).code);
		// a file on this machine that no dir holds
		File unfiled = ServerFixture.picture("unfiled.jpg", 8, 8, "jpg");
		assertEquals(404, call(wifi() + "/smb=" + unfiled.getPath(), null).code);
	}

	@Test
	public void takenPortMovesToTheNextOne() throws Exception {
		// The fixture's server already holds this port, so the new thread cannot bind it.
		int first = ServerConfig.serverPort;
		WifiProbeThread second = new WifiProbeThread();
		second.setPort(first);
		second.start();
		second.join(5000);
		try {
			// After a join of up to 5 s, the thread should hold first + 1 and have written it to
			// ServerConfig. wifi() then reaches the second server.
			assertEquals(first + 1, second.getPort());
			assertEquals(first + 1, ServerConfig.serverPort);
			assertServes(wifi() + "/smb=" + clip.getPath(), clip, "video/*");
		} finally {
			// Stops and closes the second discovery and puts the old port back, so later tests
			// talk to the fixture's server again.
			second.getDiscovery().stop();
			second.getDiscovery().close();
			ServerConfig.serverPort = first;
		}
	}
}
