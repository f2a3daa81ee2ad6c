package com.renlato;

import com.sun.javafx.application.LauncherImpl;

/**
 * This launches the Preloader before the actual application.
 */
public class Launcher {

	/**
	 * Launches {@link Main} with the {@link MabiIccoPreloader}.
	 */
	public static void launch(String[] args) {
		// Uses the internal JavaFX launcher so the preloader class starts before Main.
		LauncherImpl.launchApplication(Main.class, MabiIccoPreloader.class,
				args);
	}

	public static void main(String[] args) {
		launch(args);
	}
}
