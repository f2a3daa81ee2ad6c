/*
 * Opens the main window and starts the mobile server. It then checks that logout from the menu
 * ends the JavaFX thread, hides the stage, shuts down MainController's executor and leaves neither
 * server answering.
 */
package com.renlato;

import static com.renlato.TestEnv.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import app.core.MobileServer;
import app.core.ServerConfig;

import com.renlato.util.ShellCommands;

import java.io.IOException;
import java.net.URL;

import org.junit.Test;

/**
 * Logout from the menu ends the program: servers, executor and JavaFX.
 */
public class LogoutTest {

	/**
	 * Returns true only when the URL opens without an IOException.
	 */
	static boolean answers(String url) {
		try {
			new URL(url).openStream().close();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void logoutStopsServersExecutorAndJavaFX() throws Exception {
		openMainWindow();
		MobileServer.getInstance().start();
		waitFor("servers", () -> ServerConfig.serverPort != 0 && answers("http://localhost:9090/test"));
		String wifi = "http://localhost:" + ServerConfig.serverPort + "/smb=/none";
		// stop() kills what listens on the wifi port: only this JVM may
		String self = String.valueOf(ProcessHandle.current().pid());
		// assumeTrue skips the test, rather than failing it, when any other process listens on the
		// wifi port.
		assumeTrue(ShellCommands.listPortPids(ServerConfig.serverPort).stream().allMatch(self::equals));

		// Captures the JavaFX application thread so the test can join it after logout.
		Thread javafx = fx(() -> Thread.currentThread());
		menu("退出");
		javafx.join(10000);
		assertFalse("JavaFX still running", javafx.isAlive());
		assertFalse(stage.isShowing());
		assertTrue(MainController.executor.isShutdown());
		// The mobile server may stop a little after the window does, so this polls for up to about
		// ten seconds.
		for (int i = 0; i < 100 && answers("http://localhost:9090/test"); i++) {
			Thread.sleep(100);
		}
		assertFalse(answers("http://localhost:9090/test"));
		assertFalse(answers(wifi));
	}
}
