package app.core;

import static app.core.ServerFixture.MOBILE;
import static app.core.ServerFixture.call;
import static app.core.ServerFixture.wifi;
import static org.junit.Assert.*;
import static org.junit.Assume.assumeTrue;

import java.io.IOException;

import com.renlato.util.ShellCommands;

import org.junit.BeforeClass;
import org.junit.Test;

/** Own class: stop() ends the servers of this JVM, so nothing may run after it. */
public class MobileServerStopTest {

	@BeforeClass
	public static void setUp() throws Exception {
		ServerFixture.start();
	}

	static boolean answers(String url) {
		try {
			call(url, null);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void stopEndsBothServers() throws Exception {
		String wifi = wifi() + "/smb=/none";
		assertTrue(answers(MOBILE + "/test"));
		assertTrue(answers(wifi));
		// stop() kills every pid listening on a port matching ":<port>": only ours may match here
		String self = String.valueOf(ProcessHandle.current().pid());
		assumeTrue(ShellCommands.listPortPids(ServerConfig.serverPort).stream().allMatch(self::equals));
		MobileServer.getInstance().stop();
		for (int i = 0; i < 100 && (answers(MOBILE + "/test") || answers(wifi)); i++) {
			Thread.sleep(100);
		}
		assertFalse("mobile server answers", answers(MOBILE + "/test"));
		assertFalse("wifi server answers", answers(wifi));
	}
}
