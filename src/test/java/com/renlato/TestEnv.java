package com.renlato;

import app.ui2.DirFlowPane;

import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.pojo.SFile;
import com.renlato.util.DatabaseUtil;
import com.renlato.util.FileUtil;

import dao.DirDao;
import dao.SFileDao;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import javax.imageio.ImageIO;

import maker.MakerServer;

import org.h2.tools.Server;

/**
 * What a run of the program has around it: the install folder as working directory (links to the
 * repository's package/, the C: folder), the H2 TCP server, the maker's-server stand-in and
 * JavaFX; and the steps a user takes in the windows.
 */
public class TestEnv {

	private static boolean started;
	public static Main main;
	public static Stage stage;
	public static BorderPane root;
	public static File folder;

	public static synchronized void start() throws Exception {
		if (started) {
			return;
		}
		started = true;
		// package/ holds links to the repository's install files; what runs write stays here
		Path pkg = Files.createDirectories(Paths.get("package"));
		try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get(System.getProperty("basedir"), "package"))) {
			for (Path file : files) {
				Path link = pkg.resolve(file.getFileName());
				if (!Files.exists(link, LinkOption.NOFOLLOW_LINKS)) {
					Files.createSymbolicLink(link, file);
				}
			}
		}
		new File("C:").mkdirs();
		folder = Files.createTempDirectory("h4files").toFile();
		// H2 runs in its own process, as the Windows service does, so that no exit closes the database
		if (!listens(9092)) {
			String h2 = Paths.get(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString();
			new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp", h2,
					Server.class.getName(), "-tcp", "-tcpPort", "9092", "-ifNotExists").redirectOutput(Redirect.DISCARD)
					.redirectError(Redirect.DISCARD).start();
			for (int i = 0; i < 200 && !listens(9092); i++) {
				Thread.sleep(100);
			}
		}
		try {
			MakerServer.main(new String[] { "9999" });
		} catch (Exception e) {
			// already served by another process
		}
		try {
			Platform.startup(() -> {
			});
		} catch (IllegalStateException e) {
			// already started
		}
		Platform.setImplicitExit(false);
	}

	static boolean listens(int port) {
		try (Socket socket = new Socket("localhost", port)) {
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Starts Main as the launcher does; the licence check refuses (there is no key) and opens the
	 * activation window, which is closed without its close request. Then the main window is
	 * brought up the way Main does after a valid key.
	 */
	public static void openMainWindow() throws Exception {
		start();
		DatabaseUtil.initDatabase();
		main = new Main();
		stage = fx(() -> new Stage());
		fx(() -> main.start(stage));
		waitFor("activation window", () -> activationWindow() != null);
		fx(() -> activationWindow().hide());
		main.initTopLayout();
		AppConfig.getInstance().beforeStart(main);
		waitFor("main window", () -> stage.isShowing());
		root = (BorderPane) stage.getScene().getRoot();
	}

	public static Window activationWindow() {
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && "fatherContent".equals(w.getScene().getRoot().getId())) {
				return w;
			}
		}
		return null;
	}

	public static <T> T fx(Callable<T> call) throws Exception {
		FutureTask<T> task = new FutureTask<T>(call);
		Platform.runLater(task);
		return task.get();
	}

	public static void fx(Runnable run) throws Exception {
		fx(() -> {
			run.run();
			return null;
		});
	}

	/** Waits up to 20 s for the condition, checked on the FX thread. */
	public static void waitFor(String what, BooleanSupplier condition) throws Exception {
		for (int i = 0; i < 200; i++) {
			if (fx(() -> condition.getAsBoolean())) {
				return;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** The showing window with this title, or null. */
	public static Stage window(String title) {
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing() && title.equals(((Stage) w).getTitle())) {
				return (Stage) w;
			}
		}
		return null;
	}

	public static Stage waitForWindow(String title) throws Exception {
		waitFor("window " + title, () -> window(title) != null);
		return window(title);
	}

	/** The first node under root that is a Labeled with this text, or null. */
	@SuppressWarnings("unchecked")
	public static <T extends Node> T labeled(Parent root, String text) {
		for (Node node : root.lookupAll("*")) {
			if (node instanceof Labeled && text.equals(((Labeled) node).getText())) {
				return (T) node;
			}
		}
		return null;
	}

	/** Clicks a button of a window; does not wait for what the click opens. */
	public static void press(Stage window, String button) {
		Platform.runLater(() -> ((Button) labeled(window.getScene().getRoot(), button)).fire());
	}

	public static void click(Node node, boolean ctrl, int count) {
		Event.fireEvent(node, new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, count, false,
				ctrl, false, false, true, false, false, true, false, false, null));
	}

	public static void menu(String text) {
		Platform.runLater(() -> {
			for (Menu m : ((MenuBar) ((VBox) root.getTop()).getChildren().get(0)).getMenus()) {
				for (MenuItem i : m.getItems()) {
					if (text.equals(i.getText())) {
						i.fire();
					}
				}
			}
		});
	}

	/** Ticks a dir in FileMoveDialog's tree and presses +确定. */
	public static void moveTo(Stage dialog, String dirName) throws Exception {
		fx(() -> {
			@SuppressWarnings("unchecked")
			TreeView<Dir> tree = (TreeView<Dir>) dialog.getScene().getRoot().lookup(".tree-view");
			for (TreeItem<Dir> type : tree.getRoot().getChildren()) {
				type.setExpanded(true);
			}
			tree.layout();
			((CheckBox) labeled(tree, dirName)).fire();
		});
		press(dialog, "+确定");
	}

	// ~ files and dirs ################################################

	public static File picture(String name, int w, int h) throws Exception {
		File f = new File(folder, name);
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "jpg", f);
		return f;
	}

	/** Ten seconds: the program takes its frame at 8 s. */
	public static File video(String name) throws Exception {
		File f = new File(folder, name);
		new ProcessBuilder("ffmpeg", "-loglevel", "error", "-f", "lavfi", "-i", "testsrc=duration=10:size=320x240", "-y",
				f.getPath()).inheritIO().start().waitFor();
		return f;
	}

	public static File archive(String name) throws Exception {
		File f = new File(folder, name);
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(f))) {
			zip.putNextEntry(new ZipEntry("1.jpg"));
		}
		return f;
	}

	/** Files a file into a dir as FileMoveDialog does. */
	public static void file(File f, Dir dir) {
		SFile s = new SFile();
		s.setFpath(f.getAbsolutePath());
		s.setFilename(f.getName());
		s.setFiletype(FileUtil.getFileType(f.getAbsolutePath()));
		s.setVid(dir.getId());
		s.setVname(dir.getName());
		s.setVtype(dir.getVtype());
		s.setHit(0);
		s.setRemark("");
		s.setGrade(0);
		SFileDao.getInstance().save(new ArrayList<SFile>(Arrays.asList(s)));
	}

	public static Dir newDir(String name, int vtype) throws Exception {
		Dir dir = new Dir();
		dir.setName(name);
		dir.setVtype(vtype);
		dir.setGrade(1);
		dir.setRemark("");
		DirExt ext = new DirExt();
		ext.setKeyname("k");
		ext.setValueshow("v");
		return DirDao.getInstance().insert(dir, new ArrayList<DirExt>(Arrays.asList(ext)));
	}

	public static Dir dir(String name) throws Exception {
		for (Dir d : DirDao.getInstance().findAll()) {
			if (d.getName().equals(name)) {
				return d;
			}
		}
		return null;
	}

	// ~ main window ###################################################

	public static Tab tab(int id) {
		for (Tab t : MainController.getInstance().getCenterContain().getTabs()) {
			if (t.getId().equals(String.valueOf(id))) {
				return t;
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static <T> T data(Tab tab, String key) {
		return (T) ((HashMap<String, Object>) tab.getUserData()).get(key);
	}

	/** The card of a file in a tab, or null. */
	public static Node card(Tab tab, File file) {
		for (Node n : ((DirFlowPane) data(tab, "pane")).getChildren()) {
			if (file.equals(n.getProperties().get("info"))) {
				return n;
			}
		}
		return null;
	}

	public static Parent bottom() {
		return (Parent) root.getBottom();
	}

	/** The dir tab's action box (增加, 编辑, 删除, 图片/视频). */
	public static Node action(Tab tab, String text) {
		for (Node n : ((AnchorPane) tab.getContent()).getChildren()) {
			if (n instanceof HBox && n.lookupAll("Text").stream().anyMatch(t -> text.equals(((Text) t).getText()))) {
				return n;
			}
		}
		return null;
	}

	public static TreeItem<Dir> treeItem(String name) {
		for (TreeItem<Dir> type : MainController.getRootItem().getChildren()) {
			for (TreeItem<Dir> item : type.getChildren()) {
				if (item.getValue().getName().equals(name)) {
					return item;
				}
			}
		}
		return null;
	}

	/** Opens the dir by clicking it in the left tree. */
	public static Tab openFromTree(Dir dir) throws Exception {
		fx(() -> {
			@SuppressWarnings("unchecked")
			TreeView<Dir> tree = (TreeView<Dir>) ((AnchorPane) root.getLeft()).getChildren().get(0);
			tree.getSelectionModel().select(treeItem(dir.getName()));
		});
		waitFor("dir tab", () -> tab(dir.getId()) != null);
		return tab(dir.getId());
	}

	/** Opens the dir as a link on a card does. */
	public static Tab openDir(Dir dir) throws Exception {
		fx(() -> MainController.getInstance().openDirTab(dir));
		return tab(dir.getId());
	}
}
