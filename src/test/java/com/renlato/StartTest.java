/*
 * Takes the program through its start. Name-ascending order runs the licence-key test first, then
 * the splash test ("sp" sorts before "st"), then init, start and the activation window. The splash
 * preloader is driven directly with notifications. Main.init is called on a fresh Main before
 * start, and the final close checks that the JavaFX thread, the executor and the mobile server
 * stop.
 */
package com.renlato;

import static com.renlato.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import app.core.ServerConfig;

import com.renlato.util.FileUtil;
import com.renlato.util.ShellCommands;

import dao.SettingDao;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Base64;

import javafx.application.Platform;
import javafx.application.Preloader.StateChangeNotification;
import javafx.scene.Parent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import license.LicenseManager;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The start: splash, init's checks and rebuild, the licence check and the activation window.
 * Closing the activation window ends the program, so that test runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

	@BeforeClass
	public static void setUp() throws Exception {
		start();
	}

	static boolean mobileServerAnswers() {
		try {
			// The server counts as up only when /test replies with a body containing "ok"; any
			// IOException counts as down.
			return new String(new URL("http://localhost:9090/test").openStream().readAllBytes()).contains("ok");
		} catch (IOException e) {
			return false;
		}
	}

	@Test
	public void splashShowsProgressUntilTheStart() throws Exception {
		MabiIccoPreloader splash = new MabiIccoPreloader();
		Stage stage = fx(() -> new Stage());
		fx(() -> {
			splash.start(stage);
			return null;
		});
		fx(() -> splash.handleApplicationNotification(new ProgressMessageNotification("restoreMap...", 0.3)));
		// A progress notification sets both the bar and the status text.
		assertEquals(0.3, splash.progressBar.getProgress(), 0);
		assertEquals("restoreMap...", splash.statusText.getText());
		// BEFORE_START hides the splash stage.
		fx(() -> splash.handleApplicationNotification(new StateChangeNotification(StateChangeNotification.Type.BEFORE_START)));
		assertFalse(stage.isShowing());
	}

	@Test
	public void keyNotMadeWithTheCertificatesKeyIsRefused() throws Exception {
		File key = new File(LicenseManager.licenseTextPath);
		// Writes a base64 key of 256 bytes to the licence path; finally removes it so later tests
		// find no key.
		FileUtil.writeFile(Base64.getEncoder().encodeToString(new byte[256]), key);
		try {
			assertFalse(LicenseManager.getInstance().loadLicense());
		} finally {
			key.delete();
		}
	}

	@Test
	public void startRebuildsAndServesThenTheLicenceCheckOpensActivationAndClosingItEnds() throws Exception {
		// Setting DATA_REDO to 1 asks init to rebuild; the check below shows init sets it back to
		// 0.
		SettingDao.getInstance().update("DATA_REDO", "1");
		Main main = new Main();
		main.init();
		// init writes baseDir into this file.
		assertEquals(AppConfig.baseDir, FileUtil.readFile("C:/h4local.txt"));
		assertEquals("0", SettingDao.getInstance().findByKey("DATA_REDO").getH4value());
		assertTrue(new File("package/soft").exists());
		// init also starts both servers, so the test waits for the wifi port and the mobile /test
		// reply.
		waitFor("wifi server bound", () -> ServerConfig.serverPort != 0);
		waitFor("mobile server", StartTest::mobileServerAnswers);

		Stage stage = fx(() -> new Stage());
		fx(() -> main.start(stage));
		waitFor("activation window", () -> activationWindow() != null);
		Window activation = activationWindow();
		Parent page = activation.getScene().getRoot();
		// The device name equals the machine number.
		assertEquals(AppConfig.currentName, FileUtil.getMachineNum());
		assertTrue(fx(() -> page.lookupAll("Text").stream()
				.anyMatch(t -> ((javafx.scene.text.Text) t).getText().startsWith("请“打赏”激活软件"))));
		assertNotNull(labeled(page, "我有激活码要输入"));
		press((Stage) activation, "3元打赏激活软件");
		Stage payment = waitForWindow("付款流程说明");
		fx(() -> payment.hide());

		// stop() kills what listens on the wifi port: only this JVM may
		String self = String.valueOf(ProcessHandle.current().pid());
		assumeTrue(ShellCommands.listPortPids(ServerConfig.serverPort).stream().allMatch(self::equals));
		Thread javafx = fx(() -> Thread.currentThread());
		// Posted with runLater and not waited on, because closing is expected to end the JavaFX
		// thread; the join below does the waiting.
		Platform.runLater(() -> activation.fireEvent(new WindowEvent(activation, WindowEvent.WINDOW_CLOSE_REQUEST)));
		javafx.join(10000);
		assertFalse("JavaFX still running", javafx.isAlive());
		// Executor shutdown may lag behind the end of JavaFX, so this polls for up to about ten
		// seconds.
		for (int i = 0; i < 100 && !MainController.executor.isShutdown(); i++) {
			Thread.sleep(100);
		}
		assertTrue(MainController.executor.isShutdown());
		assertFalse(mobileServerAnswers());
	}
}
