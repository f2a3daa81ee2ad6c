/*
 * Drives the JavaFX file windows that MainController opens. Each window's folder tree is walked
 * down to the test folder, and its list is checked to hold only files of that window's kind.
 * Picked files are then filed into a dir through the move dialog. The three harbor files are made
 * once before the tests. After filing, tests check the SFileDao row, the dirsByPath cache, the dir
 * tab's card and the Lucene index. A file that five dirs already hold is refused with a warning.
 */
package com.renlato;

import static com.renlato.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.renlato.pojo.Dir;
import com.renlato.util.lucene.LuceneWork;

import dao.SFileDao;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.ListView;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The file windows: a folder's files of the window's kind, picked and handed to FileMoveDialog.
 */
public class FileWindowTest {

	/**
	 * Written once in open() and shared by every test; names() matches only their "harbor" prefix.
	 */
	static File pic, mp4, zip;

	@BeforeClass
	public static void open() throws Exception {
		openMainWindow();
		pic = picture("harbor.jpg", 80, 60);
		mp4 = video("harbor.mp4");
		zip = archive("harbor.zip");
	}

	/** Opens the test folder in the window's folder tree; returns the file list. */
	@SuppressWarnings("unchecked")
	static ListView<File> openFolder(Stage window) throws Exception {
		// Starts at the first child of the root and steps down one path segment at a time.
		// substring(1) drops the leading "/" so that split gives no empty first segment: for
		// example /tmp/x becomes tmp, then x. A segment with no matching child leaves item where
		// it was.
		fx(() -> {
			TreeView<File> tree = (TreeView<File>) window.getScene().getRoot().lookup(".tree-view");
			TreeItem<File> item = tree.getRoot().getChildren().get(0);
			for (String name : folder.getAbsolutePath().substring(1).split("/")) {
				for (TreeItem<File> child : item.getChildren()) {
					if (child.getValue().getName().equals(name)) {
						item = child;
					}
				}
			}
			tree.getSelectionModel().select(item);
		});
		// The list is looked up in a second call, after the selection has been made.
		return fx(() -> (ListView<File>) window.getScene().getRoot().lookup(".list-view"));
	}

	static void close(Stage window) throws Exception {
		// Firing a close request runs the window's own close handlers, as when the user closes it,
		// unlike calling hide().
		fx(() -> window.fireEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSE_REQUEST)));
	}

	/** The listed harbor.* files. */
	static List<String> names(ListView<File> list) throws Exception {
		return fx(() -> {
			List<String> names = new ArrayList<String>();
			for (File f : list.getItems()) {
				// Other test files share the folder, so only harbor.* names are kept, in list
				// order.
				if (f.getName().startsWith("harbor")) {
					names.add(f.getName());
				}
			}
			return names;
		});
	}

	/** Picks all listed files and files them into the dir through FileMoveDialog. */
	static void fileAllInto(Stage window, ListView<File> list, String dirName) throws Exception {
		// Selects everything still in the list. Tests first narrow the list with retainAll so that
		// only the intended file is filed.
		fx(() -> list.getSelectionModel().selectAll());
		press(window, "录入模板");
		// The button opens the dialog titled "选择模板", where moveTo picks the dir by name.
		moveTo(waitForWindow("选择模板"), dirName);
	}

	@Test
	public void pictureWindowFilesPickedFilesIntoTheDir() throws Exception {
		Dir target = dir("美女20岁系列图");
		Tab tab = openFromTree(target);
		// Posted with runLater; waitForWindow then finds the window by the title configured under
		// pic.title.
		Platform.runLater(() -> main.openPicFileWindow(0, null));
		Stage window = waitForWindow(AppConfig.getInstance().getProperty("pic.title"));
		ListView<File> list = openFolder(window);
		assertEquals(Arrays.asList("harbor.jpg"), names(list));
		fx(() -> list.getItems().retainAll(pic));

		fileAllInto(window, list, target.getName());
		// Filing closes the window. After that the row, the cache entry, the card in the open dir
		// tab and one index hit for "harbor" must all exist.
		waitFor("window closed", () -> !window.isShowing());
		assertNotNull(SFileDao.getInstance().findByVidAndPath(target.getId(), pic.getAbsolutePath()));
		assertTrue(SFileDao.dirsByPath.get(pic.getAbsolutePath()).stream().anyMatch(d -> d.getId().equals(target.getId())));
		assertNotNull(card(tab, pic));
		waitFor("index", () -> LuceneWork.getIntance().queryFile(new String[] { "harbor" }, 0).size() == 1);
	}

	@Test
	public void eachWindowListsItsKindAndFollowsTheFolder() throws Exception {
		// Each row holds a title key, then the harbor names that window should list in order: the
		// video window shows only the mp4, the cartoon window the jpg and zip, and the actor
		// window all three.
		String[][] windows = { { "vedio.title", "harbor.mp4" }, { "cartoon.title", "harbor.jpg", "harbor.zip" },
				{ "actor.title", "harbor.jpg", "harbor.mp4", "harbor.zip" } };
		Platform.runLater(() -> main.openVedioFileWindow(1, null));
		for (String[] kind : windows) {
			Stage window = waitForWindow(AppConfig.getInstance().getProperty(kind[0]));
			assertEquals(Arrays.asList(kind).subList(1, kind.length), names(openFolder(window)));
			close(window);
			// The next window opens only after the current one is closed; the actor row opens
			// nothing further.
			if (kind[0].equals("vedio.title")) {
				Platform.runLater(() -> main.openCartoonFileWindow(2, null));
			} else if (kind[0].equals("cartoon.title")) {
				Platform.runLater(() -> main.openActorFileWindow(3, null));
			}
		}

		Platform.runLater(() -> main.openPicFileWindow(0, null));
		Stage window = waitForWindow(AppConfig.getInstance().getProperty("pic.title"));
		ListView<File> list = openFolder(window);
		// The picture is written after the folder is open, so it shows up only if the list follows
		// changes in the folder.
		File added = picture("added.jpg", 10, 10);
		waitFor("new file listed", () -> list.getItems().contains(added));
		close(window);
	}

	@Test
	public void fileAlreadyInFiveDirsIsRefusedWithAWarning() throws Exception {
		File full = picture("full.jpg", 10, 10);
		// Five filings put the file at its limit, so filing it into the sixth dir is one too many.
		for (int i = 1; i <= 5; i++) {
			file(full, newDir("满" + i, 0));
		}
		Dir sixth = newDir("第六模板", 0);
		// Added under the first group so that openFromTree can find the new dir.
		fx(() -> MainController.getRootItem().getChildren().get(0).getChildren().add(new TreeItem<Dir>(sixth)));
		Tab tab = openFromTree(sixth);
		Platform.runLater(() -> click(action(tab, "增加"), false, 1));
		Stage window = waitForWindow(AppConfig.getInstance().getProperty("pic.title"));
		// Opened from the dir tab's "增加" action, the window's first tab carries that dir's name.
		assertEquals(sixth.getName(), fx(() -> ((javafx.scene.control.TabPane) window.getScene().getRoot().lookup(".tab-pane")).getTabs().get(0).getText()));
		ListView<File> list = openFolder(window);
		fx(() -> list.getItems().retainAll(full));
		fileAllInto(window, list, sixth.getName());
		Stage warning = waitForWindow("警告说明");
		assertTrue(fx(() -> warning.getScene().getRoot().lookupAll(".label").stream()
				.anyMatch(l -> ((javafx.scene.control.Label) l).getText().contains("有1个文件移动失败"))));
		press(warning, "确定");
		waitFor("window closed", () -> !window.isShowing());
		assertNull(SFileDao.getInstance().findByVidAndPath(sixth.getId(), full.getAbsolutePath()));
	}
}
