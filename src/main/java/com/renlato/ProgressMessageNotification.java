package com.renlato;

import javafx.application.Preloader;

/**
 * This class is used for communication between the Preloader and Application.
 * It is easy to test whether Preloader or application originated this
 * notification using instanceof operator.
 */
public final class ProgressMessageNotification implements
		Preloader.PreloaderNotification {

	/**
	 * Immutable once constructed. Neither value is validated, so progress may fall outside 0 to 1.
	 */
	private final String message;
	private final double progress;

	public ProgressMessageNotification(final String message, final double progress) {
		this.message = message;
		this.progress = progress;
	}

	public String getMessage() {
		return message;
	}

	public double getProgress() {
		return progress;
	}
}
