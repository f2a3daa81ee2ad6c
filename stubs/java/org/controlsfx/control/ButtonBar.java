// Stand-in for ControlsFX 8's org.controlsfx.control.ButtonBar (ControlsFX 8 cannot run on
// OpenJFX 21), written from its callers in this project.
package org.controlsfx.control;

import java.util.Map;
import java.util.WeakHashMap;

import org.controlsfx.control.action.Action;

/**
 * Only the button type tag that callers set on actions. The type is stored but nothing reads it;
 * the dialog lays buttons out in the order of its actions.
 */
public class ButtonBar {

	public enum ButtonType {
		OK_DONE
	}

	private static final Map<Action, ButtonType> types = new WeakHashMap<Action, ButtonType>();

	private ButtonBar() {
	}

	public static void setType(Action action, ButtonType type) {
		types.put(action, type);
	}
}
