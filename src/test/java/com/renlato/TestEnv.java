package com.renlato;

import java.io.File;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.SQLException;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Labeled;
import javafx.stage.Stage;
import javafx.stage.Window;

import maker.MakerServer;

import org.h2.tools.Server;

/**
 * What a run of the program has around it: the install folder as working directory (package/ of
 * the repository, the C: folder), the H2 TCP server, the maker's-server stand-in and JavaFX.
 */
public class TestEnv {

	private static boolean started;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// package/ holds links to the repository's install files; what runs write stays here
		Path pkg = Files.createDirectories(Paths.get("package"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("basedir"), "package"))) {
			for (Path file : files) {
				Path link = pkg.resolve(file.getFileName());
				if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
					Files.createSymbolicLink(link, file);
				}
			}
		}
		new File("C:").mkdirs();
		try {
			Server.createTcpServer("-tcpPort", "9092", "-ifNotExists").start();
		} catch (SQLException e) {
			// already served by another process
		}
		try {
			MakerServer.main(new String[] { "9999" });
		} catch (Exception e) {
			// already served by another process
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already started
		}
		Platform.setImplicitExit(false);
	}

	public static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get();
	}

	public static void fx(Runnable run) throws Exception {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** Waits up to 20 s for the condition, checked on the FX thread. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (fx(() -> condition.getAsBoolean())) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The showing window with this title, or null. */
	public static Stage window(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}

	/** The first node under root that is a Labeled with this text, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T labeled(Parent root, String text) {
		for (Node node : root.lookupAll("*")) {
			if (node instanceof Labeled && text.equals(((Labeled) node).getText())) {
				return (T) node;
			}
		}
		return null;
	}
}
