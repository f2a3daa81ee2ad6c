// Stand-in for ControlsFX 8's org.controlsfx.dialog.Dialogs (ControlsFX 8 cannot run on
// OpenJFX 21), written from its callers in this project.
package org.controlsfx.dialog;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;

import org.controlsfx.control.action.Action;

/**
 * Fluent builder for simple modal message dialogs: Dialogs.create().owner(..).title(..)
 * .masthead(..).message(..).actions(..).showConfirm() or .showWarning().
 */
public class Dialogs {

	private Object owner;
	private String title;
	private String masthead;
	private String message;
	private Action[] actions;

	private Dialogs() {
	}

	public static Dialogs create() {
		return new Dialogs();
	}

	public Dialogs owner(Object owner) {
		this.owner = owner;
		return this;
	}

	public Dialogs title(String title) {
		this.title = title;
		return this;
	}

	/** null means no masthead. */
	public Dialogs masthead(String masthead) {
		this.masthead = masthead;
		return this;
	}

	public Dialogs message(String message) {
		this.message = message;
		return this;
	}

	public Dialogs actions(Action... actions) {
		this.actions = actions;
		return this;
	}

	/**
	 * Shows the dialog with the given actions, waits, and returns the action clicked, or CANCEL
	 * when the window was closed.
	 */
	public Action showConfirm() {
		return show(actions);
	}

	/** Shows the dialog with an OK button and waits; returns OK, or CANCEL when closed. */
	public Action showWarning() {
		return show(new Action[] { Dialog.Actions.OK });
	}

	private Action show(Action[] buttons) {
		VBox box = new VBox(10);
		box.setPadding(new Insets(15));
		if (masthead != null) {
			Label head = new Label(masthead);
			head.setFont(Font.font(null, FontWeight.BOLD, 14));
			head.setWrapText(true);
			box.getChildren().add(head);
		}
		if (message != null) {
			Label text = new Label(message);
			text.setWrapText(true);
			text.setMaxWidth(400);
			box.getChildren().add(text);
		}
		Dialog dialog = new Dialog(owner, title);
		dialog.setContent(box);
		dialog.getActions().addAll(buttons);
		return dialog.showAndWait();
	}
}
