/*
 * Wires the button to the given field once, in the constructor, and keeps no other state;
 * SearchField adds nothing to TextField.
 */
package controls;

import javafx.scene.control.Button;
import javafx.scene.control.TextField;

/**
 * 搜索框的清除按钮：放在输入框旁边，有文字时显示，单击清空输入框
 */
public class SearchBox extends Button {

	public SearchBox(final TextField field) {
		super("\u00d7");
		getStyleClass().add("clear-button");
		// Visibility is bound, so a later setVisible call on this button throws; change visibility
		// only through the binding.
		visibleProperty().bind(field.textProperty().isNotEmpty());
		setOnAction(event -> field.clear());
	}

	/**
	 * 搜索输入框
	 */
	public static class SearchField extends TextField {
	}
}
