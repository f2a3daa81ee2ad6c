// Stand-in for ControlsFX 8's org.controlsfx.control.action.AbstractAction (ControlsFX 8 cannot
// run on OpenJFX 21), written from its callers in this project.
package org.controlsfx.control.action;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

/**
 * An Action with a fixed text; subclasses supply handle(ActionEvent).
 */
public abstract class AbstractAction implements Action {

	private final String text;
	private final BooleanProperty disabled = new SimpleBooleanProperty(this, "disabled", false);

	public AbstractAction(String text) {
		this.text = text;
	}

	@Override
	public String getText() {
		return text;
	}

	@Override
	public BooleanProperty disabledProperty() {
		return disabled;
	}
}
