/*
 * Exercises the main window through MainController after openMainWindow. It covers the home tab,
 * the new-dir and edit dialogs, and dir tabs with their tags and file cards. It also covers the
 * bottom bars that card clicks fill, removing and moving files, keyword, date and dir search, and
 * several menu entries. Each test checks the UI together with the DirDao and SFileDao rows, the
 * SFileDao.dirsByPath cache and the Lucene index, and waits where an update arrives later. Tests
 * make their own dirs and files, apart from a few dirs looked up by name, which must already
 * exist.
 */
package com.renlato;

import static com.renlato.TestEnv.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.ad.AdManager;
import app.ui2.DirEditDialog;

import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.util.lucene.LuceneWork;

import dao.DirDao;
import dao.SFileDao;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.Tab;
import javafx.scene.control.TableRow;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The main window behind the licence check, driven through MainController as OpenCallLayout joins
 * it.
 */
public class MainWindowTest {

	@BeforeClass
	public static void open() throws Exception {
		openMainWindow();
	}

	static boolean hasText(Parent parent, String text) {
		// Requires an exact match on a Text node's content, not a substring.
		return parent.lookupAll("Text").stream().anyMatch(n -> text.equals(((Text) n).getText()));
	}

	/** Types into the top search field and presses Enter. */
	static void search(String text) throws Exception {
		fx(() -> {
			// The search field sits inside the second child of the VBox at the top of root.
			TextField field = (TextField) ((Parent) ((VBox) root.getTop()).getChildren().get(1)).lookup(".text-field");
			field.setText(text);
			Event.fireEvent(field, new KeyEvent(KeyEvent.KEY_RELEASED, "", "", KeyCode.ENTER, false, false, false, false));
		});
	}

	/** Opens DirEditDialog's "+系统选项" list and picks an option, which adds its row. */
	static void pickSystemOption(Stage dialog, String option) throws Exception {
		press(dialog, "+系统选项");
		// The option list appears only after the button is pressed, so the test waits for it
		// before selecting an entry.
		waitFor("system options", () -> dialog.getScene().getRoot().lookup("#listView-custom") != null);
		fx(() -> {
			@SuppressWarnings("unchecked")
			ListView<String> options = (ListView<String>) dialog.getScene().getRoot().lookup("#listView-custom");
			options.getSelectionModel().select(option);
		});
	}

	/** The dir names FileMoveDialog offers. */
	static List<String> offered(Stage dialog) throws Exception {
		return fx(() -> {
			@SuppressWarnings("unchecked")
			TreeView<Dir> tree = (TreeView<Dir>) dialog.getScene().getRoot().lookup(".tree-view");
			List<String> names = new ArrayList<String>();
			// The root's children are groups and their children are dirs; only the second level is
			// collected.
			for (TreeItem<Dir> type : tree.getRoot().getChildren()) {
				for (TreeItem<Dir> item : type.getChildren()) {
					names.add(item.getValue().getName());
				}
			}
			return names;
		});
	}

	@Test
	public void homeTabShowsDeviceTreeWelcomeAdsAndBusyDialog() throws Exception {
		assertNotNull(AppConfig.currentName);
		assertTrue(fx(() -> hasText(root, "设备号: " + AppConfig.currentName)));
		// The tree root is expected to hold exactly four groups.
		assertEquals(4, MainController.getRootItem().getChildren().size());
		assertNotNull(treeItem("美女20岁系列图"));

		Tab home = tab(-110);
		waitFor("welcome text from the server", () -> home.getContent().lookupAll("Text").stream()
				.anyMatch(n -> ((Text) n).getText().contains("stand-in server")));
		// The welcome picture must be gone and more than ten images present, meaning the ads have
		// replaced it.
		waitFor("ads in place of the welcome picture", () -> home.getContent().lookup("#welcome") == null
				&& home.getContent().lookupAll("ImageView").size() > 10);
		// each later call with pictures to download shows its ads too
		for (int i = 0; i < 2; i++) {
			// Deleting the cached .jpg files under res/reference means every call has pictures to
			// download again.
			for (File f : new File(AppConfig.baseDir, "res/reference").listFiles((d, n) -> n.endsWith(".jpg"))) {
				f.delete();
			}
			FlowPane again = fx(() -> {
				FlowPane p = new FlowPane();
				AdManager.getInstance().showAds(p, AdManager.getInstance().fetchAdJson());
				return p;
			});
			// two picture cards, the banners and the side ads
			waitFor("ads of call " + i, () -> again.lookup("#welcome") == null && again.getChildren().size() == 4);
		}

		// Setting busy shows the dialog titled by busy.title, and clearing it must hide that
		// dialog again.
		AppConfig.getInstance().setBusy(true);
		waitForWindow(AppConfig.getInstance().getProperty("busy.title"));
		AppConfig.getInstance().setBusy(false);
		waitFor("busy dialog hidden", () -> window(AppConfig.getInstance().getProperty("busy.title")) == null);
	}

	@Test
	public void newDirFromMenuWithSystemOption() throws Exception {
		menu("新建图片模板");
		Stage dialog = waitForWindow("图片系统卷");
		Button save = labeled(dialog.getScene().getRoot(), "保存");
		// Save stays disabled until the fields are filled in, as the check after the fill shows.
		assertTrue(save.isDisabled());
		fx(() -> {
			List<Node> fields = new ArrayList<Node>(dialog.getScene().getRoot().lookupAll(".text-field"));
			((TextField) fields.get(0)).setText("新图片模板");
			((TextField) fields.get(1)).setText("来源");
			((TextField) fields.get(2)).setText("相机");
		});
		assertFalse(save.isDisabled());
		pickSystemOption(dialog, "身体局部");
		press(dialog, "保存");
		waitFor("dialog closed", () -> !dialog.isShowing());

		Dir dir = dir("新图片模板");
		assertEquals(0, dir.getVtype().intValue());
		List<String> tags = new ArrayList<String>();
		for (DirExt ext : DirDao.getInstance().findById(dir.getId()).getPicext()) {
			tags.add(ext.getKeyname() + "=" + ext.getValueshow());
		}
		// The typed row comes first and the system option's row second; the option arrives with
		// the value 美胸 already set.
		assertEquals(Arrays.asList("来源=相机", "身体局部=美胸"), tags);
		assertNotNull(treeItem("新图片模板"));
		// Indexing happens later, so the test waits until the new name is found.
		waitFor("index", () -> !LuceneWork.getIntance().queryDir(new String[] { "新图片模板" }).isEmpty());
	}

	@Test
	public void openDirShowsTagsThumbnailsLinksAndSwitch() throws Exception {
		Dir comic = dir("中文全彩家教女友");
		Dir pictures = dir("美女20岁系列图");
		File pic = picture("open.jpg", 600, 400);
		File zip = archive("open.zip");
		File mp4 = video("clip.mp4");
		file(pic, comic);
		file(zip, comic);
		file(mp4, comic);
		file(pic, pictures);
		// a newer video that the path cache lacks gets no card and leaves the others
		File uncached = video("uncached.mp4");
		file(uncached, comic);
		// Dropping the path from the cache sets up the case in the comment above.
		SFileDao.dirsByPath.remove(uncached.getAbsolutePath());

		Tab tab = openFromTree(comic);
		// The comic dir is expected to show exactly two tags.
		assertEquals(2, ((FlowPane) data(tab, "tag")).getChildren().size());
		// picture mode: the picture as a scaled thumbnail and the archive as an icon
		assertNull(card(tab, mp4));
		assertNotNull(card(tab, zip));
		ImageView thumb = (ImageView) ((HBox) card(tab, pic)).getChildren().get(0);
		// A 600x400 picture scales to a thumbnail of 60x40, which keeps the 3:2 ratio; the checks
		// allow half a pixel either way.
		assertEquals(60, thumb.getImage().getWidth(), 0.5);
		assertEquals(40, thumb.getImage().getHeight(), 0.5);

		// the card links to the other dir holding the file
		fx(() -> ((Hyperlink) card(tab, pic).lookup(".hyperlink")).fire());
		// Following the link opens a tab for the pictures dir.
		assertNotNull(tab(pictures.getId()));

		// The link switched the selection, so the comic tab is selected again before its switch is
		// clicked.
		fx(() -> MainController.getInstance().getCenterContain().getSelectionModel().select(tab));
		// The switch flips to video mode: picture cards vanish, the uncached video still has none,
		// and the mp4's card is a VBox with a frame 128 wide.
		fx(() -> click(action(tab, "图片/视频"), false, 1));
		assertNull(card(tab, pic));
		assertNull(card(tab, uncached));
		Node videoCard = card(tab, mp4);
		assertTrue(videoCard instanceof VBox);
		assertEquals(128, ((ImageView) videoCard.lookup(".image-view")).getImage().getWidth(), 0);
	}

	@Test
	public void editDirUpdatesDatabaseTreeAndTab() throws Exception {
		// The edited dir is second in its group (added to the tree as the new-dir dialog does), so
		// the tree selects the neighbour above when its item is replaced; the neighbour's tab is open.
		Dir neighbourDir = dir("秋月小町专辑");
		Dir actor = newDir("演员甲专辑", 3);
		// Adding to the neighbour's parent puts the new dir after the neighbour in the same group.
		fx(() -> treeItem(neighbourDir.getName()).getParent().getChildren().add(new TreeItem<Dir>(actor)));
		Tab neighbour = openFromTree(neighbourDir);
		Tab tab = openFromTree(actor);
		fx(() -> click(action(tab, "编辑"), false, 1));
		Stage dialog = waitForWindow("演员系列卷");
		fx(() -> {
			List<Node> fields = new ArrayList<Node>(dialog.getScene().getRoot().lookupAll(".text-field"));
			((TextField) fields.get(0)).setText("演员乙专辑");
			((TextField) fields.get(2)).setText("1991-02-02");
		});
		press(dialog, "保存");
		waitFor("dialog closed", () -> !dialog.isShowing());

		Dir saved = DirDao.getInstance().findById(actor.getId());
		assertEquals("演员乙专辑", saved.getName());
		assertEquals("1991-02-02", saved.getPicext().get(0).getValueshow());
		assertNotNull(treeItem("演员乙专辑"));
		assertNull(treeItem("演员甲专辑"));
		assertEquals("演员乙专辑", tab.getText());
		assertTrue(fx(() -> hasText((Parent) data(tab, "title"), "演员乙专辑") && hasText((Parent) data(tab, "tag"), "1991-02-02")));
		// The neighbour's tab keeps its own title and its tag 1993-03-23, so only the edited dir's
		// tab changed.
		assertEquals("秋月小町专辑", neighbour.getText());
		assertTrue(fx(() -> !hasText((Parent) data(neighbour, "title"), "演员乙专辑") && hasText((Parent) data(neighbour, "tag"), "1993-03-23")));

		// a dir without tags gets an empty first row; a system option added below it is saved too
		saved.setPicext(new ArrayList<DirExt>());
		// Persists the empty list so that the dialog below opens on a dir with no tags.
		DirDao.getInstance().replaceExts(saved.getPicext(), saved.getId());
		fx(() -> {
			// Built directly on the saved dir, and setApp is called before show().
			DirEditDialog edit = new DirEditDialog(stage, 3, saved);
			edit.setApp(MainController.getInstance());
			edit.show();
		});
		Stage bare = waitForWindow("演员系列卷");
		pickSystemOption(bare, "擅长剧本");
		fx(() -> {
			List<Node> fields = new ArrayList<Node>(bare.getScene().getRoot().lookupAll(".text-field"));
			((TextField) fields.get(1)).setText("生日");
			((TextField) fields.get(2)).setText("1992-03-03");
		});
		press(bare, "保存");
		waitFor("dialog closed", () -> !bare.isShowing());
		assertEquals(2, DirDao.getInstance().findById(actor.getId()).getPicext().size());
	}

	@Test
	public void deleteDirAfterConfirm() throws Exception {
		// As in the edit test, the deleted dir is second in its group with the neighbour's tab open.
		Dir neighbourDir = dir("大战淑女系列视频");
		Dir videos = newDir("删除模板", 1);
		fx(() -> treeItem(neighbourDir.getName()).getParent().getChildren().add(new TreeItem<Dir>(videos)));
		File mp4 = video("delete.mp4");
		File other = video("delete2.mp4");
		file(mp4, videos);
		file(other, videos);
		Tab neighbour = openFromTree(neighbourDir);
		Tab tab = openFromTree(videos);
		Platform.runLater(() -> click(action(tab, "删除"), false, 1));
		press(waitForWindow("确认放弃模板"), "确定");
		// The tab and the tree item go together; the neighbour's tab must stay open and its tree
		// item stay in place.
		waitFor("tab closed", () -> tab(videos.getId()) == null && treeItem("删除模板") == null);
		assertTrue(fx(() -> MainController.getInstance().getCenterContain().getTabs().contains(neighbour)));
		assertNotNull(treeItem("大战淑女系列视频"));
		waitFor("rows deleted", () -> DirDao.getInstance().findById(videos.getId()) == null
				&& SFileDao.getInstance().findByVid(videos.getId()) == null
				&& SFileDao.dirsByPath.get(mp4.getAbsolutePath()).isEmpty() && SFileDao.dirsByPath.get(other.getAbsolutePath()).isEmpty());
	}

	@Test
	public void cardClicksDriveTheBottomBars() throws Exception {
		Dir dir = newDir("选择模板", 0);
		File a = picture("select1.jpg", 100, 100);
		File b = picture("select2.jpg", 100, 100);
		file(a, dir);
		file(b, dir);
		Tab tab = openDir(dir);

		fx(() -> click(card(tab, a), false, 1));
		// A single click shows the file's path and the open-location, remove and move buttons.
		assertTrue(fx(() -> hasText(bottom(), a.getAbsolutePath()) && labeled(bottom(), "打开文件位置") != null
				&& labeled(bottom(), " 移  除  ") != null && labeled(bottom(), " 移  动  ") != null));
		fx(() -> click(card(tab, b), true, 1));
		// A CTRL+click on a second card switches the bar to a count of two and drops the
		// open-location button.
		assertTrue(fx(() -> hasText(bottom(), "已经选择 2 个项目") && labeled(bottom(), "打开文件位置") == null));
		fx(() -> click(card(tab, a), true, 1));
		// A second CTRL+click on a deselects it, leaving b's path in the bar.
		assertTrue(fx(() -> hasText(bottom(), b.getAbsolutePath())));
		// Clicking the cards' container, two levels up from a card, clears the bottom bar.
		fx(() -> click(card(tab, a).getParent().getParent(), false, 1));
		assertTrue(bottom().getChildrenUnmodifiable().isEmpty());
	}

	@Test
	public void remarkIsSavedAndVideosWithoutOneGetAHint() throws Exception {
		Dir dir = newDir("备注模板", 1);
		File mp4 = video("remark.mp4");
		file(mp4, dir);
		Tab tab = openDir(dir);
		fx(() -> click(card(tab, mp4), false, 1));
		// The hint is a Swing JDialog, so it is looked for among the AWT windows rather than the
		// JavaFX stages.
		waitFor("hint", () -> Arrays.stream(java.awt.Window.getWindows())
				.anyMatch(w -> w.isVisible() && w instanceof JDialog && "提示".equals(((JDialog) w).getTitle())));

		fx(() -> {
			TextField remark = (TextField) bottom().lookup(".text-field");
			remark.setText("海边日落");
			Event.fireEvent(remark, new MouseEvent(MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, null, 1, false, false, false,
					false, false, false, false, true, false, false, null));
			((Button) labeled(bottom(), " 保存  ")).fire();
		});
		// The remark is read back right away; only the index is waited for.
		assertEquals("海边日落", SFileDao.getInstance().findByVidAndPath(dir.getId(), mp4.getAbsolutePath()).getRemark());
		waitFor("remark in the index", () -> LuceneWork.getIntance().queryFile(new String[] { "日落" }, 1).stream()
				.anyMatch(f -> f.getFpath().equals(mp4.getAbsolutePath())));
	}

	@Test
	public void removeAndMoveFiles() throws Exception {
		Dir from = newDir("移出模板", 2);
		Dir videos = newDir("视频去处", 1);
		Dir pictures = dir("美女20岁系列图");
		File gone = picture("remove.jpg", 50, 50);
		File pic = picture("move.jpg", 50, 50);
		file(gone, from);
		file(pic, from);
		Tab target = openDir(pictures);
		Tab tab = openDir(from);

		fx(() -> click(card(tab, gone), false, 1));
		fx(() -> ((Button) labeled(bottom(), " 移  除  ")).fire());
		// The card goes at once, while the row is deleted later.
		assertNull(card(tab, gone));
		waitFor("row removed", () -> SFileDao.getInstance().findByVidAndPath(from.getId(), gone.getAbsolutePath()) == null);

		// the removed card is no longer part of a CTRL+click selection
		fx(() -> click(card(tab, pic), true, 1));
		assertTrue(fx(() -> hasText(bottom(), pic.getAbsolutePath())));
		fx(() -> ((Button) labeled(bottom(), " 移  动  ")).fire());
		Stage dialog = waitForWindow("选择模板");
		// a picture goes to dirs that take pictures, not to video dirs
		assertTrue(offered(dialog).contains(pictures.getName()));
		assertFalse(offered(dialog).contains(videos.getName()));
		moveTo(dialog, pictures.getName());
		waitFor("dialog closed", () -> !dialog.isShowing());
		assertNotNull(SFileDao.getInstance().findByVidAndPath(pictures.getId(), pic.getAbsolutePath()));
		// A card in the pictures tab is an HBox, the picture-mode card seen in the open-dir test.
		assertTrue(card(target, pic) instanceof HBox);
	}

	@Test
	public void searchByKeywordsDateAndDirs() throws Exception {
		Dir dir = newDir("检索模板", 0);
		File alpha = picture("alpha.jpg", 50, 50);
		File beta = picture("beta.jpg", 50, 50);
		file(alpha, dir);
		file(beta, dir);
		// Waits for the index, since a search before indexing would return nothing.
		waitFor("index", () -> LuceneWork.getIntance().queryFile(new String[] { "beta" }, 0).size() > 0);

		// Keywords are separated by ";", and both files must land in the results tab.
		search("alpha;beta");
		waitFor("picture results", () -> tab(-100) != null && card(tab(-100), alpha) != null && card(tab(-100), beta) != null);
		// Today's date is written as dd/MM/yyyy.
		search(new SimpleDateFormat("dd/MM/yyyy").format(new Date()));
		waitFor("results of the week", () -> card(tab(-100), alpha) != null);

		// The search box's menu button switches the search to dirs; the results appear as table
		// rows.
		fx(() -> ((MenuButton) ((Parent) ((VBox) root.getTop()).getChildren().get(1)).lookup(".menu-button")).getItems()
				.get(0).fire());
		search("检索模板");
		waitFor("dir results", () -> tab(-102) != null && tab(-102).getContent().lookup(".table-row-cell") != null);
		// A double click on the first result opens the dir's own tab.
		fx(() -> click(tab(-102).getContent().lookup(".table-row-cell"), false, 2));
		assertNotNull(tab(dir.getId()));
	}

	@Test
	public void phoneClientBuyHelpAndUpdate() throws Exception {
		Parent top = (Parent) ((VBox) root.getTop()).getChildren().get(1);
		fx(() -> ((Hyperlink) labeled(top, "连接手机")).fire());
		Stage connect = waitForWindow("使用' 云帆互联 ' 手机app进行连接服务");
		// The connect window's image must be 200 pixels wide.
		assertEquals(200, ((ImageView) connect.getScene().getRoot().lookup(".image-view")).getImage().getWidth(), 0);
		fx(() -> ((Hyperlink) labeled(top, "Android客户端")).fire());
		waitForWindow("扫描二维码下载手机app");

		menu("购买正式版");
		Stage buy = waitForWindow("订购");
		ImageView pay = fx(() -> (ImageView) buy.getScene().getRoot().lookupAll(".image-view").iterator().next());
		// Progress 1 without an error means the payment picture has finished loading.
		waitFor("payment picture from the server", () -> pay.getImage().getProgress() == 1 && !pay.getImage().isError());

		// help and update open their documents without holding up the window
		menu("使用帮助");
		menu("软件更新");
		FutureTask<Boolean> answered = new FutureTask<Boolean>(() -> true);
		Platform.runLater(answered);
		// The FutureTask runs only when the JavaFX thread is free, so it finishing within 10 s
		// shows the menu actions did not block it.
		assertTrue(answered.get(10, TimeUnit.SECONDS));
		// An empty task on MainController.executor must finish within 20 s as well.
		MainController.executor.submit(() -> null).get(20, TimeUnit.SECONDS);
	}
}
