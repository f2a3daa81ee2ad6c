/*
 * Subclasses supply only vtype and the filename filter. vtype picks the tab title from
 * AppConfig.sectionTitles and is handed to FileMoveDialog. tabPane must be injected through FXML
 * and setStage called before loadData builds the tab and the button uses the stage. folder,
 * watcher and fileList are shared by the tree's selection listener, the watcher callback and
 * refreshList. At most one watcher runs, because opening a folder stops the previous one.
 */
package ui;

import app.ui2.FileMoveDialog;

import com.renlato.AppConfig;
import com.renlato.Main;
import com.renlato.MainController;
import com.renlato.util.FileTreeItem;
import com.renlato.util.FileWatcher;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Observable;
import java.util.Observer;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TreeCell;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import org.apache.log4j.Logger;

/**
 * 添加文件窗口：左边文件夹树，右边所选文件夹中本窗口类型的文件，选中的文件交给 FileMoveDialog 录入模板。
 * 文件夹打开期间由 FileWatcher 保持列表最新，窗口关闭时停止。
 */
public abstract class FileWindowController {

	private static Logger logger = Logger.getLogger(FileWindowController.class);

	@FXML
	private TabPane tabPane;

	private Main main;
	private Stage stage;
	private FileWatcher watcher;
	private File folder;

	private final int vtype;
	private final FilenameFilter filter;
	private final ListView<File> fileList = new ListView<File>();

	protected FileWindowController(int vtype, FilenameFilter filter) {
		this.vtype = vtype;
		this.filter = filter;
	}

	public void setMain(Main main) {
		this.main = main;
	}

	public void setStage(Stage stage) {
		this.stage = stage;
		// FileMoveDialog closes the window without a close request when it is done
		stage.setOnHidden(event -> setClosed(true));
	}

	/**
	 * 菜单打开时 id 为类型、filePath 为 null；模板页打开时为模板的 id 与名称
	 */
	public void loadData(Integer id, String filePath) {
		// The hidden root only groups the top level: each drive root plus the home directory, each
		// wrapped in a FileTreeItem.
		TreeItem<File> root = new TreeItem<File>();
		for (File drive : File.listRoots()) {
			root.getChildren().add(new FileTreeItem(drive));
		}
		root.getChildren().add(new FileTreeItem(new File(System.getProperty("user.home"))));
		TreeView<File> folderTree = new TreeView<File>(root);
		folderTree.setShowRoot(false);
		folderTree.setCellFactory(view -> new TreeCell<File>() {
			@Override
			protected void updateItem(File item, boolean empty) {
				super.updateItem(item, empty);
				// Drive roots have an empty name, so their path, such as "/" or "C:\", is shown
				// instead.
				setText(empty || item == null ? null : (item.getName().isEmpty() ? item.getPath() : item.getName()));
			}
		});
		folderTree.getSelectionModel().selectedItemProperty().addListener((v, oldItem, newItem) -> {
			// A cleared selection gives null and is ignored, leaving the last folder shown and
			// watched.
			if (newItem != null) {
				openFolder(newItem.getValue());
			}
		});

		fileList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		fileList.setCellFactory(view -> new ListCell<File>() {
			@Override
			protected void updateItem(File item, boolean empty) {
				super.updateItem(item, empty);
				setText(empty || item == null ? null : item.getName());
			}
		});

		Button addButton = new Button("录入模板");
		// Disabled while nothing is selected, so the handler always has at least one file.
		addButton.disableProperty().bind(fileList.getSelectionModel().selectedItemProperty().isNull());
		addButton.setOnAction(event -> {
			// Copies the selection into a new list, so the files handed to the dialog do not
			// change when the list is refreshed or reselected.
			ObservableList<File> files = FXCollections.observableArrayList(fileList.getSelectionModel().getSelectedItems());
			FileMoveDialog dialog = new FileMoveDialog(stage, "选择模板", files, true, vtype);
			dialog.setController(MainController.getInstance());
			dialog.show();
		});
		HBox bar = new HBox(addButton);
		bar.setPadding(new Insets(5, 5, 5, 5));

		SplitPane split = new SplitPane(folderTree, fileList);
		split.setDividerPositions(0.3);
		BorderPane content = new BorderPane(split);
		content.setBottom(bar);
		// When filePath is null, the title comes from sectionTitles by vtype.
		Tab tab = new Tab(filePath == null ? AppConfig.sectionTitles.get(vtype) : filePath, content);
		tab.setClosable(false);
		tabPane.getTabs().add(tab);
	}

	/**
	 * 显示文件夹中的文件，并监视它的变化
	 */
	private void openFolder(File dir) {
		// Stopping first keeps at most one watcher alive. The list is filled before the watcher
		// starts, so it shows the folder even if watching fails.
		stopWatcher();
		folder = dir;
		refreshList();
		try {
			watcher = new FileWatcher(dir.getPath());
			watcher.addObserver(new Observer() {
				@Override
				public void update(Observable o, Object event) {
					// runLater moves each refresh onto the FX thread, whichever thread the watcher
					// notifies from; every event rereads the whole folder.
					Platform.runLater(() -> refreshList());
				}
			});
			watcher.start();
		} catch (IOException e) {
			// On failure the list stays as first loaded and gets no updates.
			logger.warn("watch " + dir + ": " + e.getMessage());
		}
	}

	private void refreshList() {
		// listFiles returns null for an unreadable folder or on an I/O error, which shows as an
		// empty list. Subfolders that pass the filter are dropped by isFile.
		File[] files = folder.listFiles(filter);
		ObservableList<File> items = FXCollections.observableArrayList();
		if (files != null) {
			Arrays.sort(files);
			for (File file : files) {
				if (file.isFile()) {
					items.add(file);
				}
			}
		}
		fileList.setItems(items);
	}

	private void stopWatcher() {
		if (watcher != null) {
			try {
				// A failing stop is ignored and the reference is dropped anyway, so closing always
				// completes.
				watcher.stop();
			} catch (IOException e) {
			}
			watcher = null;
		}
	}

	public void setClosed(boolean closed) {
		// false does nothing; the watcher cannot be restarted this way.
		if (closed) {
			stopWatcher();
		}
	}
}
