package app.ui2;

import java.util.LinkedList;

import javafx.scene.Node;

/**
 * 接收文件卡片的选择，据此显示底部操作条
 */
public interface BottomBarListener {

	/**
	 * 单击一张卡片；null 表示取消选择
	 */
	void onNodeSelected(Node node);

	/**
	 * CTRL+单击后选中的全部卡片
	 */
	void onNodesSelected(LinkedList<Node> nodes);
}
