// Stand-in for ControlsFX 8's org.controlsfx.dialog.Dialog (ControlsFX 8 cannot run on
// OpenJFX 21), written from its callers in this project.
package org.controlsfx.dialog;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.controlsfx.control.action.AbstractAction;
import org.controlsfx.control.action.Action;

/**
 * A window with the content on top and one button per action below it. The Stage and its buttons
 * are built on the first show(), so actions added after that do not appear.
 */
public class Dialog {

	/** The shared OK and CANCEL actions. Clicking either closes the dialog. */
	public static final class Actions {
		public static final Action OK = new AbstractAction("确定") {
			@Override public void handle(ActionEvent event) {
			}
		};
		public static final Action CANCEL = new AbstractAction("取消") {
			@Override public void handle(ActionEvent event) {
			}
		};

		private Actions() {
		}
	}

	private final Object owner;
	private final String title;
	private final ObservableList<Action> actions = FXCollections.observableArrayList();
	private Node content;
	private Stage stage;
	/** The last action clicked; CANCEL when the window was closed without a click. */
	private Action result = Actions.CANCEL;

	/** owner is a Stage (or any Window) or null. */
	public Dialog(Object owner, String title) {
		this.owner = owner;
		this.title = title;
	}

	public void setContent(Node content) {
		this.content = content;
	}

	public ObservableList<Action> getActions() {
		return actions;
	}

	/** Opens the window and returns at once. */
	public void show() {
		buildStage().show();
	}

	public void hide() {
		if (stage != null) stage.hide();
	}

	/** Opens the window, waits until it is closed and returns the action that closed it. */
	Action showAndWait() {
		buildStage().showAndWait();
		return result;
	}

	private Stage buildStage() {
		if (stage != null) return stage;
		stage = new Stage();
		stage.setTitle(title);
		if (owner instanceof Window) {
			stage.initOwner((Window) owner);
			stage.initModality(Modality.WINDOW_MODAL);
		} else {
			stage.initModality(Modality.APPLICATION_MODAL);
		}

		HBox buttons = new HBox(8);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		buttons.setPadding(new Insets(10));
		for (final Action action : actions) {
			Button button = new Button(action.getText());
			button.disableProperty().bind(action.disabledProperty());
			button.setOnAction(new EventHandler<ActionEvent>() {
				@Override public void handle(ActionEvent event) {
					result = action;
					action.handle(event);
					if (action == Actions.OK || action == Actions.CANCEL) hide();
				}
			});
			buttons.getChildren().add(button);
		}

		BorderPane root = new BorderPane();
		root.setCenter(content);
		root.setBottom(buttons);
		stage.setScene(new Scene(root));
		return stage;
	}
}
