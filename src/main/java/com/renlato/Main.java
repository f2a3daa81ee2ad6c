/*
 * Starts the desktop application. init runs before start and makes sure two Windows services run,
 * writes the base directory to a file and reloads or rebuilds the stored file data. It then starts
 * the mobile server, reporting progress to the splash as it goes. start sets up close handling and
 * a tray icon, then checks the license against the machine number on a background task. That task
 * either builds the main layout or shows a license dialog. AppConfig's shown and busy properties
 * drive swapping in the scene and a modal busy window, and four open methods show blocking edit
 * dialogs sized from the screen.
 */
package com.renlato;

import app.core.MobileServer;

import ui.ActorFileController;
import ui.CartoonFileController;
import ui.PicFileController;
import ui.VedioFileController;

import dao.SFileDao;
import dao.SettingDao;

import com.renlato.pojo.H4Sys;
import com.renlato.util.FileUtil;
import com.renlato.util.ShellCommands;
import com.renlato.util.lucene.LuceneWork;

import license.LicenseManager;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.application.Preloader;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.control.TabPane;
import javafx.scene.image.Image;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.WindowEvent;

import org.apache.log4j.Logger;

/**
 * 播放器第一入口
 */
public class Main extends Application {
	
	Logger logger = Logger.getLogger(getClass());
	
	//舞台变量
	private Stage primaryStage; 

	//舞台的布局变量 场景的变量
	private Scene scene; 
	//舞台的布局变量 场景的变量
	private BorderPane rootLayout;
	
	/**
	 * Holds this instance so the anonymous Task, where this means the Task itself, can pass the
	 * application to AppConfig.beforeStart.
	 */
	private Application application;

	/**
	 * Kept in a field so the tray Close action can remove the same icon it added.
	 */
	private TrayIcon trayIcon;
	
	@Override
	public void start(final Stage stage) 
	{
		try {
			//初始化从外部获得的stage 对象
			this.primaryStage = stage;
			this.application =this;
			//绑定关闭动作
			primaryStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				@Override
				public void handle(WindowEvent event) {
					MobileServer.getInstance().stop(); 
					stage.close();
					MainController.shutdownExecutor();
					Platform.exit();
				}
	    	});
			//设置图标
			primaryStage.getIcons().add(new Image(Main.class.getResourceAsStream("/com/renlato/img/H4.png")));
			// The tray icon is installed before the background work so a hidden main window can
			// always be brought back by double-clicking it.
			initTrayIcon(stage);
			
			final Task wait = new Task(){

				@Override
				protected Object call() throws Exception {
					
					// The machine number must be set before the license comparison below, which
					// checks the first license field against it.
					AppConfig.currentName = FileUtil.getMachineNum();
					logger.warn("machineNum :"+AppConfig.currentName);
					boolean rqIsCanUse = false ;
					// 验证 lisense 
					if(LicenseManager.getInstance().loadLicense()){
						String dates = LicenseManager.getInstance().getLicenseData();
						// License data is split on "####": field 0 must equal the machine number,
						// field 1 selects the mode and field 2 holds an expiry as a yyyyMMdd
						// number. When field 1 lacks "h4", the expiry must be strictly greater
						// than today's yyyyMMdd value, so the license is refused on its expiry day
						// itself. When field 1 contains "h4", only the machine number is checked.
						if(!dates.contains("####")){
							rqIsCanUse = false;
						}else {
							String[] dateArray =dates.split("####");
							if(! dateArray[0].equals(AppConfig.currentName)) {
								rqIsCanUse = false;
							}else if (!dateArray[1].contains("h4")) {
								String currentDate = (new SimpleDateFormat("yyyyMMdd")).format((new Date()));
								if(Integer.parseInt(dateArray[2])> (Integer.parseInt(currentDate))){
									rqIsCanUse = true;
								}
							}else {
								if (dateArray[0].equals(AppConfig.currentName) && dateArray[1].contains("h4")) {
									rqIsCanUse = true;
								}
							}
							
							
						}
					}else {
						rqIsCanUse = false ;
					}
					
					// On success the main layout is built off the FX thread before
					// AppConfig.beforeStart is told about the application. On failure the splash
					// is hidden and the license dialog opens over the main stage on the FX thread.
					if(rqIsCanUse){
						initTopLayout();
						logger.info("init layout ok");
						AppConfig.getInstance().beforeStart(application);
					}else {
						Platform.runLater(new Runnable() {
					        @Override
					        public void run() {
								notifyPreloader(new Preloader.StateChangeNotification(Preloader.StateChangeNotification.Type.BEFORE_START));
								AppConfig.getInstance().showOpenRQDialog(stage);
					        }
					    });
						
					}
					return null;
				}
				
			};
			
			// Registered before the task thread starts, so a change to the shown property made
			// during beforeStart is not missed. The scene field is read at change time, so it sees
			// the scene that initTopLayout built.
			AppConfig.getInstance().shownProperty().addListener(new ChangeListener() {
				public void changed(ObservableValue num, Object num1, Object num2) {
					AppConfig.getInstance().showScene(stage,scene,num2);
				}

			});
			
			  new Thread(wait).start();
			// Builds an undecorated busy window, modal over the main stage, that the busy property
			// shows and hides.
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("view/BusyLayout.fxml"));
			final Stage busyStage = new Stage();  
			busyStage.setResizable(false);
			busyStage.setTitle(AppConfig.getInstance().getProperty("busy.title"));
			busyStage.initModality(Modality.WINDOW_MODAL);
			busyStage.initOwner(stage); 
			//设置模态对话框没有标题栏
			busyStage.initStyle(StageStyle.UNDECORATED);
			AnchorPane pane = loader.load();
			pane.setPrefSize(400, 100);
			Scene dialogScene = new Scene(pane);
			busyStage.setScene(dialogScene);
			AppConfig.getInstance().busyProperty().addListener(new ChangeListener() {
				public void changed(ObservableValue num, Object num1, Object num2) {
					// The busy property must carry Boolean values; runLater makes the show or hide
					// happen on the FX thread whichever thread flips the flag.
					boolean flag = (Boolean)num2;
					if(flag){
						Platform.runLater(new Runnable() {
					        @Override
					        public void run() {
					        	busyStage.show();
					        }
					    });
					}else {
						Platform.runLater(new Runnable() {
					        @Override
					        public void run() {
					        	busyStage.hide();
					        }
					    });
						
					}
				}

			});
			
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Stops things in the same order as the main window's close handler.
	 */
	public void shutdown(){
		MobileServer.getInstance().stop(); 
		primaryStage.close();
		MainController.shutdownExecutor();
		Platform.exit();
	}
    /**
     * Stage1 - 应用程序实例化
     */
	@Override
	public void init() throws Exception {
		// Runs before start; every progress message from here goes to the splash.
		super.init();
		
		//检查进程  检查H2	
		
		if (!AppConfig.paused) {
			logger.warn(" H2 is  checked...");
			// The sc exit code picks the action. A missing service is installed and then started,
			// and a stopped one is just started. Any other code logs an error and asks the
			// executor and the FX runtime to exit, but the rest of init still runs.
			int h2Status = ShellCommands.runCmdForStatusCode("SC QUERY H2DatabaseService");
			logger.warn(" H2 status is : " + (h2Status));
			// 1060: 服务不存在, 1: 已停止, 4: 运行中
			if (h2Status == 1060) {
				ShellCommands.installH2Service();
				ShellCommands.startH2Service();
			} else if (h2Status == 1) {
				ShellCommands.startH2Service();
			} else if (h2Status == 4) {
				logger.warn(" H2 is running...");
			} else {
				logger.error(" H2 is install and start error ...");
				MainController.shutdownExecutor();
				Platform.exit();
			} 
		}
		logger.info("SOFT_LOCATION->"+AppConfig.baseDir); 
		// The file is created if absent and then receives AppConfig.baseDir through
		// FileUtil.writeFile.
		File file = new File("C:"+File.separator+"h4local.txt");
		if (!file.exists()) {
			file.createNewFile();
		}		  
		  FileUtil.writeFile(AppConfig.baseDir, file);
		notifyPreloader(new ProgressMessageNotification("H2 is Running...", 0.2));
		//检查断点续传
		if(!AppConfig.offline){
			// A DATA_REDO value of "0" reloads file data from the cache. Any other value is first
			// reset to "0", then the file data is reset and the search index rebuilt, so the next
			// start uses the cache unless the flag is set again.
			H4Sys h4Sys = SettingDao.getInstance().findByKey("DATA_REDO");
			logger.info("DATA_REDO>>>"+h4Sys.getH4value());
			if ("0".equals(h4Sys.getH4value())) {
				logger.info("redo cache");
				SFileDao.getInstance().readCache();
			} else {
				logger.info("redo start");
				SettingDao.getInstance().update("DATA_REDO", "0");
				SFileDao.getInstance().reset();
				LuceneWork.getIntance().createIndex();
			}
			}else {
				logger.error("DATA_REDO fail and db conn is null");
				 
			} 
			
		// Same install, start or exit pattern as the database service, skipped when
		// AppConfig.loaded is set.
		if (!AppConfig.loaded) {
			logger.warn(" H4JL is  checked...");
		int loadstatus      = ShellCommands.runCmdForStatusCode("SC QUERY H4JNotifyService"); 
		logger.warn(" H4JL is  status is : " + loadstatus); 
		if (loadstatus == 1060) {
			ShellCommands.installH4ljApp();
			ShellCommands.startH4ljApp();
		} else if (loadstatus == 1) {
			ShellCommands.startH4ljApp();
		} else if (loadstatus == 4) {
			logger.warn(" H4JL is running...");
		} else {
			logger.error(" H4JL is error...");
			MainController.shutdownExecutor();
			Platform.exit();
		}
		}		
		    
		// The mobile server is started last; the close handler, shutdown and the tray Close item
		// each stop it.
		notifyPreloader(new ProgressMessageNotification("restoreMap...", 0.3));
			
		//启动接收服务器
		MobileServer.getInstance().start();
		logger.warn("MyServer start ok");
		
	}



	
	public static void main(String[] args) {
		launch(args);
	}
	
	/**
	 * 打开卡通动画编辑窗口
	 */
	public void openCartoonFileWindow(Integer id,String filePath) {
		// The FXML namespace is filled with every configuration property, so the layout can refer
		// to them by key. The page and its TabPane are sized to the screen minus 400 by 200; for
		// visual bounds of 1920 by 1040 that gives 1520 by 840. AppConfig.screenBounds is assigned
		// in initTopLayout, so this must run after the main layout is built. A load failure is
		// printed and no window opens.
		try {
			// 载入纪录编辑窗口布局。
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("view/OpenCartoonFileLayout.fxml"));
			// 运行指点参数 创建属性资源
			Properties props = AppConfig.getProperties();
			props.stringPropertyNames().forEach((p) -> loader.getNamespace().put(p, props.getProperty(p)));
			AnchorPane page = (AnchorPane) loader.load();
			// 设置布局尺寸
			
			page.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			// The layout's first child must be a TabPane, otherwise the cast throws.
			TabPane tabPane = (TabPane) page.getChildren().get(0);
			tabPane.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			// 创建对话框舞台。
			Stage dialogStage = new Stage();
			//设置对话框为非调整尺寸
			dialogStage.setResizable(false); 
			// 设置对话框标题
			dialogStage.setTitle(AppConfig.getInstance().getProperty("cartoon.title"));
			// 设置对话框为模态对话框
			dialogStage.initModality(Modality.WINDOW_MODAL);
			// 设置对话框父窗口
			dialogStage.initOwner(primaryStage);
			// 创建对话框场景。
			Scene scene = new Scene(page);
			scene.getStylesheets().add(this.getClass().getResource("Splash.css").toExternalForm());
			dialogStage.setScene(scene);

			// 取出图层中的控制器
			CartoonFileController controller = loader.getController();
			// The controller receives main, stage and data before the window shows; a close
			// request marks it closed.
			controller.setMain(this);
			// 设置控制器对话框窗口
			controller.setStage(dialogStage);
			// 导入内存对象。
			controller.loadData(id, filePath);

			// 设置关闭对话框事件。
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(final WindowEvent event) {
					controller.setClosed(true);
				}
			});
			// Blocks the caller until the dialog is closed.
			dialogStage.showAndWait();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	}
	/**
	 * 打开Actor文件编辑窗口
	 */
	public void openActorFileWindow(Integer id,String filePath) {
		// Same flow as openCartoonFileWindow with the actor layout, the actor.title key and
		// ActorFileController.
		try {
			// 载入纪录编辑窗口布局。
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("view/OpenActorFileLayout.fxml"));
			// 运行指点参数 创建属性资源
			Properties props = AppConfig.getProperties();
			props.stringPropertyNames().forEach((p) -> loader.getNamespace().put(p, props.getProperty(p)));
			AnchorPane page = (AnchorPane) loader.load();
			// 设置布局尺寸
			
			page.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			TabPane tabPane = (TabPane) page.getChildren().get(0);
			tabPane.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			// 创建对话框舞台。
			Stage dialogStage = new Stage();
			//设置对话框为非调整尺寸
			dialogStage.setResizable(false); 
			// 设置对话框标题
			dialogStage.setTitle(AppConfig.getInstance().getProperty("actor.title"));
			// 设置对话框为模态对话框
			dialogStage.initModality(Modality.WINDOW_MODAL);
			// 设置对话框父窗口
			dialogStage.initOwner(primaryStage);
			// 创建对话框场景。
			Scene scene = new Scene(page);
			scene.getStylesheets().add(this.getClass().getResource("Splash.css").toExternalForm());
			dialogStage.setScene(scene);

			// 取出图层中的控制器
			ActorFileController controller = loader.getController();
			controller.setMain(this);
			// 设置控制器对话框窗口
			controller.setStage(dialogStage);
			// 导入内存对象。
			controller.loadData(id, filePath);

			// 设置关闭对话框事件。
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(final WindowEvent event) {
					controller.setClosed(true);
				}
			});
			dialogStage.showAndWait();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	}
	/**
	 * 打开图片文件编辑窗口
	 */
	public void openPicFileWindow(Integer id,String filePath) {
		// Same flow as openCartoonFileWindow with the picture layout, the pic.title key and
		// PicFileController.
		try {
			// 载入纪录编辑窗口布局。
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("view/OpenPicFileLayout.fxml"));
			// 运行指点参数 创建属性资源
			Properties props = AppConfig.getProperties();
			props.stringPropertyNames().forEach((p) -> loader.getNamespace().put(p, props.getProperty(p)));
			AnchorPane page = (AnchorPane) loader.load();
			// 设置布局尺寸
			
			page.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			TabPane tabPane = (TabPane) page.getChildren().get(0);
			tabPane.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			// 创建对话框舞台。
			Stage dialogStage = new Stage();
			//设置对话框为非调整尺寸
			dialogStage.setResizable(false); 
			// 设置对话框标题
			dialogStage.setTitle(AppConfig.getInstance().getProperty("pic.title"));
			// 设置对话框为模态对话框
			dialogStage.initModality(Modality.WINDOW_MODAL);
			// 设置对话框父窗口
			dialogStage.initOwner(primaryStage);
			// 创建对话框场景。
			Scene scene = new Scene(page);
			scene.getStylesheets().add(this.getClass().getResource("Splash.css").toExternalForm());
			dialogStage.setScene(scene);

			// 取出图层中的控制器
			PicFileController controller = loader.getController();
			controller.setMain(this);
			// 设置控制器对话框窗口
			controller.setStage(dialogStage);
			// 导入内存对象。
			controller.loadData(id, filePath);

			// 设置关闭对话框事件。
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(final WindowEvent event) {
					controller.setClosed(true);
				}
			});
			dialogStage.showAndWait();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	}
	/**
	 * 打开视频文件编辑窗口
	 */
	public void openVedioFileWindow(Integer id,String filePath) {
		// Same flow as openCartoonFileWindow with the video layout, the vedio.title key and
		// VedioFileController.
		try {
			// 载入纪录编辑窗口布局。
			FXMLLoader loader = new FXMLLoader();
			loader.setLocation(Main.class.getResource("view/OpenVedioFileLayout.fxml"));
			// 运行指点参数 创建属性资源
			Properties props = AppConfig.getProperties();
			props.stringPropertyNames().forEach((p) -> loader.getNamespace().put(p, props.getProperty(p)));
			AnchorPane page = (AnchorPane) loader.load();
			// 设置布局尺寸
			
			page.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			TabPane tabPane = (TabPane) page.getChildren().get(0);
			tabPane.setPrefSize(AppConfig.screenBounds.getWidth()-400, AppConfig.screenBounds.getHeight()-200);
			// 创建对话框舞台。
			Stage dialogStage = new Stage();
			//设置对话框为非调整尺寸
			dialogStage.setResizable(false); 
			// 设置对话框标题
			dialogStage.setTitle(AppConfig.getInstance().getProperty("vedio.title"));
			// 设置对话框为模态对话框
			dialogStage.initModality(Modality.WINDOW_MODAL);
			// 设置对话框父窗口
			dialogStage.initOwner(primaryStage);
			// 创建对话框场景。
			Scene scene = new Scene(page);
			scene.getStylesheets().add(this.getClass().getResource("Splash.css").toExternalForm());
			dialogStage.setScene(scene);

			// 取出图层中的控制器
			VedioFileController controller = loader.getController();
			controller.setMain(this);
			// 设置控制器对话框窗口
			controller.setStage(dialogStage);
			// 导入内存对象。
			controller.loadData(id, filePath);

			// 设置关闭对话框事件。
			dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
				public void handle(final WindowEvent event) {
					controller.setClosed(true);
				}
			});
			dialogStage.showAndWait();
		} catch (IOException e1) {
			e1.printStackTrace();
			return;
		}
	}
	/**
	 * Builds the main scene from OpenCallLayout with configuration properties in its namespace and
	 * two stylesheets. It stores the primary screen's visual bounds, which the edit dialogs later
	 * read, and places the stage over those bounds. It then hands the stage to MainController,
	 * building the top pane and home tab while reporting 0.5 and 0.8 to the splash. An IOException
	 * is printed and the scene stays unset.
	 */
	public void initTopLayout(){
		try {
			//加载布局
		    FXMLLoader loader = new FXMLLoader();  
		    loader.setLocation(Main.class.getResource("OpenCallLayout.fxml"));		   
		    Properties props = AppConfig.getProperties();
			props.stringPropertyNames().forEach((p) -> loader.getNamespace().put(p, props.getProperty(p)));
			
		    rootLayout = (BorderPane) loader.load(); 
		    //创建一个场景并且设置场景的布局变量
		    scene = new Scene(rootLayout);
			scene.getStylesheets().add(this.getClass().getResource("OpenCallLayout.css").toExternalForm());
	        scene.getStylesheets().add(this.getClass().getResource("/com/sai/javafx/calendar/calendar_styles.css").toExternalForm());
	       
	        //获得不含有Windows任务区域的Screen尺寸
	         AppConfig.screenBounds = Screen.getPrimary().getVisualBounds();
	        //设置舞台在任务栏上方最大化
		    primaryStage.setX(AppConfig.screenBounds.getMinX());
			primaryStage.setY(AppConfig.screenBounds.getMinY());
			primaryStage.setWidth(AppConfig.screenBounds.getWidth());
			primaryStage.setHeight(AppConfig.screenBounds.getHeight());
			primaryStage.setTitle(AppConfig.getInstance().getProperty("app.title") );
			//加载布局的控制器并通过控制器加载最新的布局
			MainController controller = ((MainController) loader.getController());
		    controller.setMain(this);
		    controller.setStage(primaryStage);
		    controller.initTopPane(this);
		    
		    notifyPreloader(new ProgressMessageNotification("init top layout ...", 0.5));
		    controller.createHomeTab(this);
		    notifyPreloader(new ProgressMessageNotification("H4JL is Running ...", 0.8));
		} catch (IOException e1) {
			e1.printStackTrace();
		}
	}

	private void initTrayIcon(final Stage stage) {
		PopupMenu pop = new PopupMenu();
		MenuItem exitItem = new MenuItem("Close");
		exitItem.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// With implicit exit off, hiding or closing the last window no longer ends the
				// JavaFX runtime, so Platform.exit here is what shuts the runtime down.
				Platform.setImplicitExit(false);
				SystemTray.getSystemTray().remove(trayIcon);
				MobileServer.getInstance().stop(); 
				MainController.shutdownExecutor();
				Platform.exit();
			}
		});
		pop.add(exitItem);

		MouseListener listener = new MouseListener() {
			
			@Override
			public void mouseReleased(MouseEvent e) {
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				// Set on every click so that hiding the stage from the tray does not end the
				// JavaFX runtime.
				Platform.setImplicitExit(false);
				// Only a double click toggles the stage; runLater moves the change from the AWT
				// event thread onto the FX thread.
				if (e.getClickCount() == 2) {
					if (stage.isShowing()) {
						Platform.runLater(new Runnable() {
					        @Override
					        public void run() {
					        	stage.hide();
					        }
					    });
						
					} else {
						Platform.runLater(new Runnable() {
					        @Override
					        public void run() {
					        	stage.show();
					        }
					    });
					}
				}
			}
		}; 
		// If the system tray is unsupported or the icon cannot be added, the error is printed and
		// the application continues without a tray icon.
		try {
			SystemTray systemTray = SystemTray.getSystemTray();
			java.awt.Image image = Toolkit
					.getDefaultToolkit()
					.getImage(
							this.getClass().getResource(
									"/com/renlato/img/tray.png"));
			trayIcon = new TrayIcon(image, "提示信息", pop);
			trayIcon.setToolTip("H4");
			systemTray.add(trayIcon);
			trayIcon.addMouseListener(listener);
		} catch (Exception e1) {
			e1.printStackTrace();
		}
}
	 
}
