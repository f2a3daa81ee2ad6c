/*
 * Keeps a selection of the pane's direct children, driven by mouse clicks, and reports it to the
 * listener given at construction. One click handler on the pane first resolves which card was hit.
 * It then either toggles that card in the shared selected list (CTRL) or makes it the only
 * selected card. Selected cards carry the one shared drop-shadow effect, and unmarkAll removes it
 * when they leave the selection.
 */
package app.ui2;

import java.util.LinkedList;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.effect.DropShadow;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.paint.Color;

/**
 * 文件卡片面板：单击选中一张卡片，CTRL+单击增减多选，单击空白处取消选择，选择结果交给 BottomBarListener
 */
public class DirFlowPane extends FlowPane {

	private final BottomBarListener listener;
	private final LinkedList<Node> selected = new LinkedList<Node>();
	private final DropShadow mark = new DropShadow(8, Color.web("#2cace3"));

	public DirFlowPane(BottomBarListener listener) {
		this.listener = listener;
		addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				// cards removed from the pane leave the selection
				selected.retainAll(getChildren());
				Node card = (Node) event.getTarget();
				// Climbs from the clicked node to the ancestor whose parent is this pane. A click
				// on the pane itself climbs past it to null, which counts as a click on empty
				// space.
				while (card != null && card.getParent() != DirFlowPane.this) {
					card = card.getParent();
				}
				if (card == null) {
					clearSelection();
				} else if (event.isControlDown()) {
					if (!selected.remove(card)) {
						selected.add(card);
					}
					card.setEffect(selected.contains(card) ? mark : null);
					// The listener gets a copy, so it may keep it. When a CTRL-click unselects the
					// last card, the listener gets an empty list, not null.
					DirFlowPane.this.listener.onNodesSelected(new LinkedList<Node>(selected));
				} else {
					unmarkAll();
					selected.add(card);
					card.setEffect(mark);
					DirFlowPane.this.listener.onNodeSelected(card);
				}
				// Consuming stops the click from bubbling to the container, whose handler would
				// otherwise clear the selection just made.
				event.consume();
			}
		});
	}

	/**
	 * 单击所在容器的空白处也取消选择
	 */
	public void setContainer(AnchorPane container) {
		container.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				clearSelection();
			}
		});
	}

	private void clearSelection() {
		unmarkAll();
		listener.onNodeSelected(null);
	}

	private void unmarkAll() {
		for (Node node : selected) {
			node.setEffect(null);
		}
		selected.clear();
	}
}
