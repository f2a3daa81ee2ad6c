// Stand-in for ControlsFX 8's org.controlsfx.control.action.Action (ControlsFX 8 cannot run on
// OpenJFX 21), written from its callers in this project.
package org.controlsfx.control.action;

import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;

/**
 * Something a dialog shows as a button: a label, a disabled flag the button follows, and the
 * handler the button runs when clicked.
 */
public interface Action extends EventHandler<ActionEvent> {

	/** The button label. */
	String getText();

	/** While true, the button for this action is disabled. */
	BooleanProperty disabledProperty();
}
