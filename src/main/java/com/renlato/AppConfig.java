/*
 * Holds process-wide settings and fixed label tables in static fields, filled once by the static
 * initializer when the class is first loaded. That initializer resolves the working directory into
 * baseDir, loads the classpath resource h4.properties into a shared Properties object, builds the
 * server address from host and port, and fills the lists and maps of display labels. The single
 * instance carries two JavaFX boolean properties, shown and busy, for UI code to bind to. It also
 * offers window helpers: beforeStart signals the preloader, showScene swaps scenes on the FX
 * thread, and showOpenRQDialog opens a modal dialog whose closing shuts the whole application
 * down.
 */
package com.renlato;

import app.core.MobileServer;
import app.ui.ActivationController;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.Lists;
import com.google.common.collect.Multimap;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/**
 * Singleton配置类
 * 集中管理配置与宿主环境
 */
public class AppConfig {

	public static boolean paused = false;
	// 是否已加载
	public static boolean loaded = false;
	// 是否离线更新

	public static boolean offline = false;
	// 标志是否使用项目根目录作为基准目录
	public static boolean useRootDir = true;
	// 屏幕分辨率
	public static Rectangle2D screenBounds = null;
	// 项目根目录
	public static String baseDir;
	public static ArrayList<String> selectedItems = new ArrayList<String>();
	public static HashMap<String, String> valueCache = new HashMap<String, String>();
	public static String currentName;

	// 窗口是否已显示
	private BooleanProperty shown = new SimpleBooleanProperty(false);
	// 忙碌状态
	private BooleanProperty busy = new SimpleBooleanProperty(false);

	// 单例容器
	private static final AppConfig instance = new AppConfig();
	// 是否已初始化
	private static boolean initialized = true;

	// 服务器地址配置
	private static String serverAddress;
	/**
	 * The port is joined to serverHost only once, in the static initializer, so changing it later
	 * does not alter getServerAddress().
	 */
	private static int serverPort = 9999;
	// 服务端主机，可由系统属性 h4.serverHost 指定
	private static String serverHost = System.getProperty("h4.serverHost", "http://m.media-portal.example");
	/**
	 * The constructor arguments on these lists are only initial capacities, not limits.
	 * heightRanges asks for 7 but receives 8 entries, and the ArrayList simply grows.
	 */
	public static ArrayList<String> heightRanges = new ArrayList<String>(7);
	public static ArrayList<String> regions = new ArrayList<String>(
			5);
	public static ArrayList<String> skinTones = new ArrayList<String>(
			10);
	public static ArrayList<String> temperaments = new ArrayList<String>(
			10);
	public static ArrayList<String> ageGroups = new ArrayList<String>(10);
	public static ArrayList<String> storyTypes = new ArrayList<String>(
			10);
	public static ArrayList<String> locations = new ArrayList<String>(
			10);
	public static ArrayList<String> bodyParts = new ArrayList<String>(
			10);
	public static ArrayList<String> photoTypes = new ArrayList<String>(
			10);
	public static ArrayList<String> modelTypes = new ArrayList<String>(
			10);
	public static ArrayList<String> animeGenres = new ArrayList<String>(
			10);
	public static ArrayList<String> origins = new ArrayList<String>(
			10);
	public static ArrayList<String> tags = new ArrayList<String>(10);
	public static ArrayList<String> nationalities = new ArrayList<String>(
			10);
	public static ArrayList<String> categories = new ArrayList<String>(
			10);

	/**
	 * A multimap keeps every value put under a key, in insertion order, so get(10) yields four
	 * titles and get(21) yields nine. The same title may also sit under more than one code, as
	 * with 41 and 50.
	 */
	public static Multimap<Integer, String> wifeTypesByCode = ArrayListMultimap
			.create();

	public static HashMap<Integer, String> sectionTitles = new HashMap<Integer, String>();
	public static ArrayList<String> sectionTitleList = new ArrayList<String>(
			10);
	private static final Properties properties = new Properties();
	static {
		// 是否使用项目根目录作为基准目录
		if (useRootDir) {
			// 获得当前项目根目录
			File rootDir = new File("");
			try {
				// new File("") resolves against the working directory, and getCanonicalPath makes
				// it absolute. If that throws, the empty catch leaves baseDir null.
				baseDir = rootDir.getCanonicalPath();
			} catch (IOException e) {
			}
		} else {
			// 获得当前项目根目录下的app目录
			File rootDir = new File("");
			try {
				baseDir = rootDir.getCanonicalPath() + File.separator + "app";
			} catch (IOException e) {
			}
		}

		InputStream is = null;
		try {
			is = AppConfig.class.getResourceAsStream("/h4.properties");
			// If the resource is absent, getResourceAsStream returns null and load throws. The
			// catch swallows this, so properties stays empty and getProperty returns null for
			// every key.
			properties.load(is);
		} catch (Exception e) {
		} finally {
			try {
				// The stream is null when the resource was not found, so it is closed only when it
				// exists.
				if (is != null) {
					is.close();
				}
			} catch (IOException e) {
			}
		}
		initialized = true;
		// 配置服务端地址
		serverAddress = serverHost + ":" + serverPort;
		// This replaces the empty list created at the field declaration. Its order matches the
		// keys of sectionTitles, so index i here is the title stored under key i (0 gives 图片系统卷).
		sectionTitleList = Lists.newArrayList("图片系统卷", "视频系统卷", "漫画系列卷",
				"演员系列卷");
		// 卷编号与卷名
		sectionTitles.put(0, "图片系统卷");
		sectionTitles.put(1, "视频系统卷");
		sectionTitles.put(2, "漫画系列卷");
		sectionTitles.put(3, "演员系列卷");
		wifeTypesByCode.put(10, "贵妃");
		wifeTypesByCode.put(10, "淑妃");
		wifeTypesByCode.put(10, "贤妃");
		wifeTypesByCode.put(10, "德妃");
		wifeTypesByCode.put(11, "夫人");
		wifeTypesByCode.put(20, "妃");
		wifeTypesByCode.put(21, "昭仪");
		wifeTypesByCode.put(21, "昭媛");
		wifeTypesByCode.put(21, "昭容");
		wifeTypesByCode.put(21, "淑仪");
		wifeTypesByCode.put(21, "淑媛");
		wifeTypesByCode.put(21, "淑容");
		wifeTypesByCode.put(21, "修仪");
		wifeTypesByCode.put(21, "修媛");
		wifeTypesByCode.put(21, "修容");
		wifeTypesByCode.put(30, "贵嫔");
		wifeTypesByCode.put(31, "婕妤");
		wifeTypesByCode.put(40, "容华");
		wifeTypesByCode.put(41, "婉仪");
		wifeTypesByCode.put(41, "芳仪");
		wifeTypesByCode.put(41, "德仪");
		wifeTypesByCode.put(41, "顺仪");
		wifeTypesByCode.put(50, "婉仪");
		wifeTypesByCode.put(51, "小仪");
		wifeTypesByCode.put(51, "小媛");
		wifeTypesByCode.put(51, "良媛");
		wifeTypesByCode.put(51, "良娣");
		wifeTypesByCode.put(60, "贵人");
		wifeTypesByCode.put(61, "才人");
		wifeTypesByCode.put(61, "美人");
		wifeTypesByCode.put(70, "常在");
		wifeTypesByCode.put(71, "娘子");
		wifeTypesByCode.put(71, "选侍");
		wifeTypesByCode.put(80, "采女");
		wifeTypesByCode.put(81, "更衣");

		// The first and last entries are open-ended bands, covering up to 149 and from 170 upward.
		heightRanges.add("----149");
		heightRanges.add("150-153");
		heightRanges.add("154-156");
		heightRanges.add("157-159");
		heightRanges.add("160-163");
		heightRanges.add("164-166");
		heightRanges.add("167-169");
		heightRanges.add("170----");

		regions.add("东亚");
		regions.add("南亚");
		regions.add("西欧");
		regions.add("俄国");
		regions.add("非洲");

		skinTones.add("暗黑");
		skinTones.add("暗黄");
		skinTones.add("普通");
		skinTones.add("白皙");
		skinTones.add("奶白");

		temperaments.add("青涩");
		temperaments.add("文静");
		temperaments.add("热情");
		temperaments.add("普通");
		temperaments.add("闷骚");
		temperaments.add("淫荡");

		ageGroups.add("少女");
		ageGroups.add("妙龄");
		ageGroups.add("淑女");
		ageGroups.add("少妇");
		ageGroups.add("人妻");
		ageGroups.add("熟女");
		ageGroups.add("熟妇");

		storyTypes.add("无情节");
		storyTypes.add("逼迫");
		storyTypes.add("伦理");
		storyTypes.add("科幻");
		storyTypes.add("角色");
		storyTypes.add("偷情");
		storyTypes.add("按摩");

		locations.add("公车");
		locations.add("公司");
		locations.add("家庭");
		locations.add("学校");
		locations.add("医院");
		locations.add("工厂");
		locations.add("澡堂");
		locations.add("农村");

		animeGenres.add("少女爱情");
		animeGenres.add("武侠格斗");
		animeGenres.add("科幻魔幻");
		animeGenres.add("竞技体育");
		animeGenres.add("爆笑戏剧");
		animeGenres.add("侦探推理");
		animeGenres.add("热血少年");

		origins.add("日韩");
		origins.add("中国");
		origins.add("香港");
		origins.add("欧美");

		tags.add("美眉");
		tags.add("成人");
		tags.add("神奇");
		tags.add("可爱");
		tags.add("大尺度");

		nationalities.add("美国");
		nationalities.add("日本");
		nationalities.add("韩国");
		nationalities.add("混血");

		categories.add("微电影");
		categories.add("同人类");
		categories.add("历史类");
		categories.add("侦探类");
		categories.add("成人类");
		categories.add("武侠类");
		categories.add("喜剧类");
		categories.add("爱情类");
		categories.add("家庭类");

		bodyParts.add("美胸");
		bodyParts.add("美臀");
		bodyParts.add("玉手");
		bodyParts.add("美腿");
		bodyParts.add("玉脚");
		bodyParts.add("样貌");

		photoTypes.add("性感舞姿");
		photoTypes.add("人体艺术");
		photoTypes.add("精彩国模");
		photoTypes.add("全裸人体");
		photoTypes.add("迷人身材");
		photoTypes.add("养眼姿势");
		photoTypes.add("演员写真");

		modelTypes.add("丝袜美女");
		modelTypes.add("性感美女");
		modelTypes.add("腿模");
		modelTypes.add("制服美女");
		modelTypes.add("清纯美女");
	}

	/**
	 * 调用该方法获取实例
	 * 
	 * @return AppConfig单例
	 */
	public static final AppConfig getInstance() {
		return instance;
	}

	/**
	 * Preloader调用
	 */
	public void beforeStart(Application application) {
		// 启动处理
		setShown(true);
		// shown is set before this notification, so listeners on shownProperty run before the
		// preloader learns that the application's start is about to run.
		application
				.notifyPreloader(new Preloader.StateChangeNotification(
						Preloader.StateChangeNotification.Type.BEFORE_START));
	}

	/**
	 * 切换窗口
	 */
	@SuppressWarnings("unused")
	public void showScene(final Stage stage, final Scene scene,
			final Object applyMethod) {
		// Stage and Scene must be changed on the JavaFX application thread. runLater lets any
		// thread call this method, but the swap happens later, not before the method returns.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				stage.setScene(scene);
				stage.show();
			}
		});
	}

	/**
	 * 显示激活界面
	 */
	public void showOpenRQDialog(final Stage owner) {
		try {
			// Load the fxml file and create a new stage for the popup dialog.
			FXMLLoader loader = new FXMLLoader();
			// getResource here resolves relative to Main's package, while the icon below uses an
			// absolute classpath path.
			loader.setLocation(Main.class.getResource("view/OpenRQLayout.fxml"));
			// The FXML root must be an AnchorPane. Any other root type raises ClassCastException,
			// which the IOException catch does not handle.
			AnchorPane page = (AnchorPane) loader.load();

			// Create the dialog Stage.
			final Stage dialogStage = new Stage();
			dialogStage.getIcons().add(
					new Image(Main.class
							.getResourceAsStream("/com/renlato/img/H4.png")));
			dialogStage.setResizable(false);
			// WINDOW_MODAL blocks input to the owner stage only while this dialog is open, and it
			// requires initOwner before the stage is shown.
			dialogStage.initModality(Modality.WINDOW_MODAL);
			dialogStage.initOwner(owner);
			Scene scene = new Scene(page);
			dialogStage.setScene(scene);

			// The controller exists only after load() has run, so this call must follow the load
			// above.
			ActivationController controller = loader.getController();
			controller.setStage(dialogStage);
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				// close other threadPool , other stage ...
				@Override
				public void handle(WindowEvent event) {
					// Shutdown runs in order: stop the server, close the owner window, shut down
					// the executor, then end the JavaFX runtime last. Closing the dialog by any
					// means therefore ends the whole application.
					MobileServer.getInstance().stop();
					owner.close();
					MainController.shutdownExecutor();
					Platform.exit();
				}
			});
			// Shown without a nested event loop: Platform.exit in the close handler waits for
			// nested loops to end, and would wait forever inside one.
			dialogStage.show();
		} catch (IOException e) {
			// On a load failure the trace is printed and no dialog appears, but the caller gets no
			// signal of this.
			e.printStackTrace();
		}
	}

	/**
	 * 回显窗口状态
	 */
	public BooleanProperty shownProperty() {
		// This returns the live property, not its value, so callers can bind or add listeners.
		return shown;
	}

	/**
	 * Sets the state on the shown property object.
	 * 
	 * @param isShown
	 *            the new state
	 */
	public void setShown(boolean isShown) {
		// Listeners fire only when the value actually changes. If the property is bound, setValue
		// throws.
		shown.setValue(isShown);
	}

	/**
	 * 返回忙碌状态
	 */
	public BooleanProperty busyProperty() {
		return busy;
	}

	/**
	 * Sets the state on the busy property object.
	 * 
	 * @param isBusy
	 *            the new state
	 */
	public void setBusy(boolean isBusy) {
		// Listeners fire only when the value actually changes. If the property is bound, setValue
		// throws.
		busy.setValue(isBusy);
	}

	/**
	 * Public accessor method for properties.
	 * 
	 * @param key
	 *            the property key
	 * @return the property or null
	 */
	public String getProperty(String key) {
		// This returns null when the key is missing or when h4.properties failed to load.
		return properties.getProperty(key);
	}

	/**
	 * Public getter to retrieve serverAddress.
	 * 
	 * @return the serverAddress
	 */

	public String getServerAddress() {
		// The address is computed once at class load as serverHost + ":" + serverPort, which with
		// the default port ends in ":9999".
		return serverAddress;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	/**
	 * Public setter to configure initialized.
	 * 
	 * @param initialized
	 *            the initialized to set
	 */

	public static void setInitialized(boolean initialized) {
		AppConfig.initialized = initialized;
	}

	/**
	 * Prints the user.dir system property.
	 * 
	 * @param args
	 *            launch arguments
	 */
	public static void printUserDir(String[] args) {
		// This prints the same directory the static initializer resolved into baseDir, though
		// without canonicalization.
		System.out.println(System.getProperty("user.dir"));
	}

	/**
	 * Returns the configured properties.
	 * 
	 * @return the loaded properties
	 */
	public static Properties getProperties() {
		// This returns the shared Properties object itself, so any change a caller makes is seen
		// by getProperty for all code.
		return properties;
	}
}
