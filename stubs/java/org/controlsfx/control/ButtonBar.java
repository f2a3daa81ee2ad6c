// Stand-in for ControlsFX 8's org.controlsfx.control.ButtonBar (ControlsFX 8 cannot run on
// OpenJFX 21), written from its callers in this project.
package org.controlsfx.control;

import org.controlsfx.control.action.Action;

/**
 * Only the button type callers set on actions. The dialog lays its buttons out in the order of
 * its actions, so the type changes nothing there.
 */
public class ButtonBar {

	public enum ButtonType {
		OK_DONE
	}

	private ButtonBar() {
	}

	public static void setType(Action action, ButtonType type) {
	}
}
