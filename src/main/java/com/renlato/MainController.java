/*
 * Controller behind the main window. It builds a top bar with device info, phone links and a typed
 * search box, a left tree of dirs grouped by vtype, and a centre TabPane where each tab's id is a
 * dir id and its user data HashMap holds "dir", "title", "pane", "tag" and "switch". A bottom bar
 * shows details or actions for the selected thumbnails. Searches go through LuceneWork into tabs
 * with negative ids: -100 for pictures, -101 for videos and -102 for dirs. Opening a dir loads its
 * files from SFileDao and renders picture or video thumbnails into a DirFlowPane. Database, index
 * and file work runs on the shared single-thread executor or on short-lived threads, while UI
 * nodes change on the calling thread.
 */
package com.renlato;

import dao.DirDao;
import dao.SFileDao;
import app.core.ServerConfig;
import app.ad.AdManager;
import app.ui2.BottomBarListener;
import app.ui2.ConnectDialog;
import app.ui2.DirManager;
import app.ui2.DirEditDialog;
import app.ui2.DirFlowPane;
import app.ui2.DirTreeCell;
import app.ui2.FileMoveDialog;
import app.ui2.PaymentDialog;
import app.ui2.SearchMenuButton;
import controls.SearchBox;

import com.google.common.io.Files;
import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.pojo.Dircell;
import com.renlato.pojo.H4Response;
import com.renlato.pojo.PicJson;
import com.renlato.pojo.SFile;
import com.renlato.util.Ffmpeg;
import com.renlato.util.FileUtil;
import com.renlato.util.ImageUtils;
import com.renlato.util.MessageDialog;
import com.renlato.util.lucene.LuceneWork;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;
import com.sun.javafx.application.LauncherImpl;

import api.ApiClient;
import api.SampleJsonDemo;

import image.ImageFilter;

import java.awt.Desktop;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Orientation;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Separator;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.control.TreeView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;
import javax.swing.ImageIcon;

import org.apache.log4j.Logger;
import org.controlsfx.control.action.Action;
import org.controlsfx.dialog.Dialog;
import org.controlsfx.dialog.Dialogs;
import org.h2.util.StringUtils;

/**
 * Acts as the FXML controller and as the listener for dir edits (onChanged) and thumbnail
 * selection (onNodeSelected, onNodesSelected), so the dialogs and panes it creates report back
 * into the same tabs and bottom bar.
 */
public class MainController implements DirManager.DirChangeListener,BottomBarListener,Initializable{

	/**加载日志
	 * */
	private static Logger logger=Logger.getLogger(MainController.class);
	/**主文件
	 * */
	private Main mainApp;
	/**顶部按钮栏
	 * */
	@FXML private AnchorPane topContain;
	/**顶部菜单栏
	 * */
	@FXML private MenuBar topmenu;
	/**左边分类框
	 * */
	@FXML private AnchorPane leftContain;
	/**中间分类框
	 * */
	@FXML private TabPane centerContain;
	/**底部动作框
	 * */
	@FXML private AnchorPane bottomContain;
	
	
	
	//缩略图宽度和高度
	private int thumbWidth = 60;
	/**
	 * Bounds for scaled picture thumbnails; addPicThumb also sizes each picture box from them:
	 * 60+130 by 80+14 gives a fixed 190 by 94 box.
	 */
	private int thumbHeight = 80;
	
	//视频缩略图宽度和高度
	private int itemWidth = 128;
	/**
	 * Video thumbnail boxes are sized from these values: 128+130 by 72+14 gives a fixed 258 by 86
	 * box in addVideoThumb.
	 */
	private int itemHeight = 72;
	
	//当前选择的模板
	private Dir currentDir;
	
	/**
	 * Owner window passed to every dialog opened here; it stays null until setStage is called.
	 */
	Stage stage;
	/**单例模式
	 * */
	private static MainController instance;
	
	/**
	 * Used only by openAndReport to open documents with the system's default application.
	 */
	private Desktop desktop = Desktop.getDesktop();
	
	//搜索类型 （图片0 视频1 模板2）
	private int searchType = 0;
	
	/**
	 * Carries "machineNum" change events to the listeners registered through addMachineListener.
	 */
	private PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Initial text that stays in place until setMachineNum supplies a value; this class only
	 * broadcasts it and never reads it back.
	 */
	private String machineNum="无法获取";
	
	/**
	 * Filled once from DirDao.findAll in createLeftTree and never cleared, so it holds every dir
	 * that was loaded at startup.
	 */
	public ObservableList<Dir> dirList = FXCollections.observableArrayList();
	
	/**
	 * PropertyChangeSupport fires nothing when the old and new values are equal and non-null, so
	 * setting the same number twice notifies listeners only once.
	 */
	public void setMachineNum(String newValue) {
		String oldValue = machineNum;
		machineNum = newValue;
		this.propertyChangeSupport.firePropertyChange("machineNum", oldValue, newValue);
	}
	
	public void addMachineListener(PropertyChangeListener listener) {
		this.propertyChangeSupport.addPropertyChangeListener(listener);
	}
	
	public TabPane getCenterContain() {
		return centerContain;
	}
	
	
	
	/**
	 * The dir of the most recently selected tab; createTab's selection handler updates it and
	 * deleteCurrentDir reads it.
	 */
	public Dir getCurrentDir() {
		return currentDir;
	}
	
	/**
	 * 返回MainController
	 * */
	public static MainController getInstance(){
		// Returns null until initialize has run; after that it returns the controller that
		// initialized last.
		return instance;
	}
	
	
	/**
	 * Built by createLeftTree over the shared static rootItem.
	 */
	private TreeView<Dir> dirTree;
	
	
	/** 
	 * 在MainApp类里定义，方便访问控
	 * */
	public void setStage(Stage stage){
		this.stage=stage;
	}
	/**
	 * 主程序
	 * */
	public void setMain(Main main){
		this.mainApp=main;
	}
	
	/**
	 * 新建图片模板
	 * */
	
	@FXML
	private void newPicdirAction(ActionEvent event){
		
		// The second argument is the vtype of the new dir: 0 picture, 1 video, 2 cartoon, 3 actor,
		// as in openDirTab's switch, and 4 for office here. Passing null instead of an existing
		// Dir is what separates these from the edit button in openDirTab.
		new DirEditDialog(stage,0,null).show();
	}
	/**
	 * 新建视频模板
	 * */
	
	@FXML
	private void newVediodirAction(ActionEvent event){
		new DirEditDialog(stage,1,null).show();
	}
	/**
	 * 新建卡通模板
	 * */
	
	@FXML
	private void newCartoondirAction(ActionEvent event){
		new DirEditDialog(stage,2,null).show();
	}
	/**
	 * 新建演员模板
	 * */
	
	@FXML
	private void newActordirAction(ActionEvent event){
		new DirEditDialog(stage,3,null).show();
	}
	/**
	 * 新建办公模板
	 * */
	
	
	@FXML
	private void newOfficeAction(ActionEvent event){
		new DirEditDialog(stage,4,null).show();
	}
	
	@FXML
	private void androidAPP(ActionEvent event){
		// Shows the given text with the flag set to true; the connect link in the top bar passes
		// the server IP with false instead.
		new ConnectDialog(stage, "android手机远程服务器下载地址", true).show();
	}
	
	@FXML
	private void iosApp(ActionEvent event){
		new ConnectDialog(stage, "ios手机远程服务器下载地址", true).show();
	}
	
	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Set first, so that getInstance already works for the dialogs, tree handlers and
		// refreshDirPane that run once the panes below exist.
		instance=this;
		//先初始化左边
		initLeftPane();
		
		centerContain.setStyle("-fx-background-color:white;");
		
		//初始化底部动作条
		initBottomPane();
		
		
	}

	/**
	 * * 初始化上部菜单栏
	 * */
	
	
	public void initTopPane(final Application application) {
		
		// Every top-bar group is anchored 10 pixels from the bottom at a fixed left offset: 10,
		// 200, 210, 295, 305, 430, 440, 560 and 570. Moving one group means shifting the
		// separators on either side of it as well.
		topContain.setPrefWidth(AppConfig.screenBounds.getWidth());
		topContain.setPrefHeight(60);
		topContain.setStyle("-fx-background-color:#d4d0c8;");
		topmenu.setPrefWidth(AppConfig.screenBounds.getWidth());

		// Horizontal line across the full width along the bottom edge of the top bar.
		Separator sertical_s_tl = new Separator();
		sertical_s_tl.setPrefWidth(AppConfig.screenBounds.getWidth());
		AnchorPane.setBottomAnchor(sertical_s_tl, 0d);
		topContain.getChildren().add(sertical_s_tl);
		
		
		// Device-number group: an icon plus AppConfig.currentName.
		HBox hb0=new HBox();
		hb0.setSpacing(8d);
		ImageView cpuImageView=new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/computer_24.png")));
		cpuImageView.setFitWidth(16d);
		cpuImageView.setFitHeight(16d);
		Text cpu_text = new Text("设备号: "+AppConfig.currentName);
		cpu_text.setFont(Font.font(null, 12d));
		hb0.getChildren().add(0,cpuImageView);
		hb0.getChildren().add(1,cpu_text);
		
		AnchorPane.setBottomAnchor(hb0, 10d);
		AnchorPane.setLeftAnchor(hb0, 10d);
		topContain.getChildren().add(hb0);
		Separator sertical0 = new Separator();
		sertical0.setOrientation(Orientation.VERTICAL);
		sertical0.setPrefHeight(20);
		AnchorPane.setBottomAnchor(sertical0, 10d);
		AnchorPane.setLeftAnchor(sertical0, 200d);
		topContain.getChildren().add(sertical0);
		

		HBox hb1=new HBox();
		hb1.setSpacing(8d);
		ImageView wifiImageView=new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/wifi.png")));
		wifiImageView.setFitWidth(16d);
		wifiImageView.setFitHeight(16d);
		Hyperlink hyperlink = new Hyperlink("连接手机");
		hyperlink.setStyle("-fx-text-fill: black;");
		hyperlink.setFont(Font.font(null, 12d));
		
		hb1.getChildren().add(0,wifiImageView);
		hb1.getChildren().add(1, hyperlink);
		AnchorPane.setBottomAnchor(hb1, 10d);
		AnchorPane.setLeftAnchor(hb1, 210d);
		topContain.getChildren().add(hb1);
		
		// Shows the connect dialog for ServerConfig.serverIp, with the flag set to false.
		hyperlink.setOnAction(new EventHandler<ActionEvent>() {
		     public void handle(ActionEvent e) {
		    	 
		    	 //打开链接弹出二维码窗口
		    	new ConnectDialog(stage, ServerConfig.serverIp,false).show();
		     	
		        
		     }
		});   
		
		
		Separator sertical2 = new Separator();
		sertical2.setOrientation(Orientation.VERTICAL);
		sertical2.setPrefHeight(20);
		AnchorPane.setBottomAnchor(sertical2, 10d);
		AnchorPane.setLeftAnchor(sertical2, 295d);
		topContain.getChildren().add(sertical2);

		HBox hb2=new HBox();
		hb2.setSpacing(8d);
		ImageView androidImageView=new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/android_24px.png")));
		androidImageView.setFitWidth(16d);
		androidImageView.setFitHeight(16d);
		Hyperlink hyperlinkandroid = new Hyperlink("Android客户端");
		hyperlinkandroid.setStyle("-fx-text-fill: black;");
		hyperlinkandroid.setFont(Font.font(null, 12d));
		
		hb2.getChildren().add(0,androidImageView);
		hb2.getChildren().add(1, hyperlinkandroid);
		AnchorPane.setBottomAnchor(hb2, 10d);
		AnchorPane.setLeftAnchor(hb2, 305d);
		topContain.getChildren().add(hb2);
		   
		 // The Android and iPhone links both build their target from getServerAddress plus a fixed
		 // path, and show it with the flag set to true.
		 hyperlinkandroid.setOnAction(new EventHandler<ActionEvent>() {
		     public void handle(ActionEvent e) {
		    	 //打开安卓应用下载二维码
		    	//打开链接弹出二维码窗口
		    	new ConnectDialog(stage, AppConfig.getInstance().getServerAddress()+"/h4/pc/androidAPK", true).show();
		        
		     }
		 });  
		 
		 HBox hb3=new HBox();
			hb3.setSpacing(8d);
			ImageView iosImageView=new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/app_store_24px.png")));
			iosImageView.setFitWidth(16d);
			iosImageView.setFitHeight(16d);
			Hyperlink hyperlinkios = new Hyperlink("Iphone客户端");
			hyperlinkios.setStyle("-fx-text-fill: black;");
			hyperlinkios.setFont(Font.font(null, 12d));
			
			hb3.getChildren().add(0,iosImageView);
			hb3.getChildren().add(1, hyperlinkios);
			AnchorPane.setBottomAnchor(hb3, 10d);
			AnchorPane.setLeftAnchor(hb3, 440d);
			topContain.getChildren().add(hb3);
			   
			 hyperlinkios.setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	//打开链接弹出二维码窗口
			    	new ConnectDialog(stage, AppConfig.getInstance().getServerAddress()+"/h4/pc/resios", true).show();
			     	
			        
			     }
			 }); 
			 
			Separator sertical3 = new Separator();
			sertical3.setOrientation(Orientation.VERTICAL);
			sertical3.setPrefHeight(20);
			AnchorPane.setBottomAnchor(sertical3, 10d);
			AnchorPane.setLeftAnchor(sertical3, 430d);
			topContain.getChildren().add(sertical3);
			
			Separator sertical4 = new Separator();
			sertical4.setOrientation(Orientation.VERTICAL);
			sertical4.setPrefHeight(20);
			AnchorPane.setBottomAnchor(sertical4, 10d);
			AnchorPane.setLeftAnchor(sertical4, 560d);
			topContain.getChildren().add(sertical4);
		 
		// Search group: type menu, text field and SearchBox wrapper. It starts in picture mode,
		// matching the initial searchType of 0 and the "textField-pic" id.
		HBox hb=new HBox();
		hb.setSpacing(0d);//clear-button
		// The field's id is switched between textField-pic, textField-dir and textField-video when
		// the type changes, so each search type can have its own CSS rules.
		SearchBox.SearchField sf=new SearchBox.SearchField();
		sf.setId("textField-pic");
		sf.setPromptText("搜索图片 [多个关键词以;分开]");
		sf.setPrefColumnCount(20);
		sf.setFont(Font.font("Verdana",FontWeight.BOLD, 12));
		sf.setAlignment(Pos.CENTER_LEFT);
		SearchBox wrap=new SearchBox(sf);
	    ObservableList<String> observableList = FXCollections.observableArrayList(
	    		"搜索模板","搜索视频","搜索图片");
	    
		// The menu is built from the three labels in observableList. The listener below compares
		// against those same strings, so renaming one means changing both places.
		final SearchMenuButton searchMenu=new SearchMenuButton(observableList);
		// Reports progress 0.4 to the preloader; createHomeTab later reports 0.7.
		LauncherImpl.notifyPreloader(application, new ProgressMessageNotification("in top ....", 0.4));
		searchMenu.populateMenu();
		
		searchMenu.getStyleClass().add("searchbutton");
		// Maps the template label to searchType 2, the picture label to 0 and the video label to
		// 1, and updates the prompt and CSS id to match. Any other label only changes the prompt.
		searchMenu.setSelectionListener(new SearchMenuButton.SelectionListener() {
			
			@Override
			public void onItemSelected(String itemName) {
				sf.setPromptText(itemName+" [多个关键词以;分开]");
				if(itemName.equals("搜索模板")){
					searchType = 2;
					sf.setId("textField-dir");
				}else if(itemName.equals("搜索图片")){
					searchType = 0;
					sf.setId("textField-pic");
				}else if(itemName.equals("搜索视频")){
					searchType = 1;
					sf.setId("textField-video");
				}
				
			}
		});
		
		
		// The search runs on key release of Enter only, not on every keystroke.
		sf.setOnKeyReleased(new EventHandler<KeyEvent>() {
            public void handle(KeyEvent ke) {
               if(ke.getCode() == KeyCode.ENTER)
                {
               	//搜索查找结果
               	search(sf.getText());
               	// Consumed so that parent nodes do not handle the same Enter.
               	ke.consume();
                }
            }
        });
		
        // Keeps the menu button as tall as the text field.
        searchMenu.prefHeightProperty().bind(sf.prefHeightProperty());
        hb.getChildren().addAll(searchMenu, sf,wrap);
        AnchorPane.setBottomAnchor(hb, 5d);
        AnchorPane.setLeftAnchor(hb, 570d);
	
        topContain.getChildren().add(hb);
	}
	
	/** 
	 * 搜索查找结果
	 * */
	public void search(String search){
		
		 // H2's StringUtils.isNullOrEmpty accepts null and "", so both return before trimming.
		 if (StringUtils.isNullOrEmpty(search)){
			 return;
		 }
		 search = search.trim();
		 
		 Date dateFilter = null;
		 
		 // A query containing ';' is always treated as keywords, even if one part looks like a
		 // date. A failed parse leaves dateFilter null, which means keyword search.
		 if(!search.contains(";")){
			 SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			 try {
				dateFilter = sdf.parse(search);
				
			} catch (ParseException e) {
			}
		 }
		 
		 List<SFile> results = null;
		 
		 // Split before the switch; in the date branches the keywords are computed but only the
		 // full string is used.
		 String[] keywords = search.split(";");
         // Cases 0 and 1 search files with type 0 or 1 and show them in tab -100 or -101. Case 2
         // searches dirs and shows them in table tab -102.
         switch (searchType) {
			case 0:
				
				results = new ArrayList<>();
				if(dateFilter != null){
					//获取当前的时间的开始时间与结尾时间
					LuceneWork.getIntance().queryTimeFile(search, 0);
					// queryTimeFile returns nothing here; its result is read back from LuceneWork
					// through getResult_file, so these two calls must stay in this order.
					results = LuceneWork.getIntance().getResult_file();
				}else{
					results = LuceneWork.getIntance().queryFile(keywords,0);
				}
				// -100 is both the tab id of picture results and the value that makes
				// showFileResults use addPicThumb.
				showFileResults(results,-100);
				break;
			case 1:
				
				results = new ArrayList<>();
				if(dateFilter != null){
					//获取当前的时间的开始时间与结尾时间
					LuceneWork.getIntance().queryTimeFile(search, 1);
					results = LuceneWork.getIntance().getResult_file();
				}else{
					results = LuceneWork.getIntance().queryFile(keywords,1);
				}
				
				// -101 marks the video result tab and makes showFileResults use addVideoThumb.
				showFileResults(results,-101);
				break;
			case 2:

				List<Dircell> dirs = new ArrayList<>();;
				
				if(dateFilter != null){
					//获取当前的时间的开始时间与结尾时间
					LuceneWork.getIntance().queryTimeFile(search, 2);
					// Dir date results come from getResult_dir, filled by the queryTimeFile call
					// just before.
					dirs = LuceneWork.getIntance().getResult_dir();
				}else{
					dirs = LuceneWork.getIntance().queryDir(keywords);
				}
				showDirResults(dirs);
				break;
				
			default:
				break;
			}
         
	}
	
	@FXML
	private void openVideoSelect(){
		mainApp.openVedioFileWindow(1,null);
	}
	
	@FXML
	private void openPicSelect(){
		mainApp.openPicFileWindow(0,null);
	}
	
	@FXML
	private void openActorSelect(){
		mainApp.openActorFileWindow(3,null);
	}
	
	@FXML
	private void openCatoonSelect(){
		mainApp.openCartoonFileWindow(2,null);
	}

	
	@FXML
	private void officialVersionbuy(){
		
		// runLater defers opening the dialog until the current menu event has finished.
		javafx.application.Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				new PaymentDialog(stage, "订购").show();
				
			}
		});
		
	}
	/**
	 * 退出系统
	 * */
	
	@FXML
	private void logout(){
		
		mainApp.shutdown(); 
		
	}
	
	@FXML
	private void updatesoft(){
		// Both documents live under AppConfig.baseDir/package, and both are opened through
		// openAndReport.
		String docPath = AppConfig.baseDir+File.separator+"package"+File.separator+"readme.doc";
		File file = new File(docPath);
		openAndReport(file);
	}
	
	@FXML
	private void help(){
		String docPath = AppConfig.baseDir+File.separator+"package"+File.separator+"help.doc";
		File file = new File(docPath);
		openAndReport(file);
	}

	/**
	 * Off the JavaFX thread: on Linux the Desktop call waits for the GTK lock that thread holds.
	 */
	private void openAndReport(File file){
		// The executor has one thread, so opening a document waits behind any dir deletion or
		// remark tip already queued on it.
		executor.execute(() -> {
			try {
				desktop.open(file);
				
			} catch (IOException e) {
				e.printStackTrace();
			}finally{
				// Runs in finally, so the "update" report is sent even when desktop.open throws.
				// Both the help and the update menus report the same label.
				AdManager.reportAdClick("update");
			}
		});
	}

	/**
	 * 初始化左边窗格
	 * */
	
	public void initLeftPane() {
		
		// The left pane holds the dir tree 15 pixels from the top and a vertical separator pinned
		// to its right edge.
		leftContain.setPrefSize(200, 500);
		
		// The tree is built and filled from the database here, during initialize.
		TreeView<Dir> tree = createLeftTree(198, 630);
		
		
		AnchorPane.setTopAnchor(tree, 15d);
		leftContain.getChildren().add(tree);
		leftContain.setStyle("-fx-background-color:white;");
		
		Separator vSep = new Separator();
		vSep.setOrientation(Orientation.VERTICAL);
		vSep.setPrefHeight(700);
		AnchorPane.setTopAnchor(vSep, 1d);
		AnchorPane.setRightAnchor(vSep, 0d);
		AnchorPane.setBottomAnchor(vSep, 1d);
		leftContain.getChildren().add(vSep);
		
		
	}
	
	/**
	 * Static, so it outlives any one controller. createLeftTree creates it only if it is still
	 * null and reuses it otherwise; deleteCurrentDir edits its children through getRootItem.
	 */
	private static TreeItem<Dir> rootItem = null;
	
	public static TreeItem<Dir> getRootItem(){
		return rootItem;
	}
	
	
	/**
	 * Every tab opened after the home tab comes from here. Its id is the dir id as text, which
	 * findTab and deleteCurrentDir parse and compare. Its user data starts as a map with only
	 * "dir"; callers add "title", "pane", "tag" and "switch". A dir object that only needs an id
	 * and name, such as the -100 to -102 search dirs, works too.
	 */
	private Tab createTab(Dir dir){
		Tab tab = new Tab();
		tab.setId(String.valueOf(dir.getId()));
		HashMap<String,Object> map = new HashMap<>();
		map.put("dir", dir);
		tab.setUserData(map);
		
		tab.setText(dir.getName());
		
		tab.setOnSelectionChanged(new EventHandler<Event>() {
			
			@Override
			public void handle(Event handler) {
				// Selection-changed fires both for the tab being selected and for the one losing
				// selection. currentDir changes only on the selected side, but the bottom bar is
				// cleared in both cases, so stale file details never outlive a tab switch.
				if(tab.isSelected()){
					currentDir = (Dir)((HashMap<String,Object>)tab.getUserData()).get("dir");
				}
				//清空底部导航条
				bottomContain.getChildren().clear();
				
			}
		});
		
		// Closing a tab also clears the bottom bar, which may be showing details of a file from
		// that tab.
		tab.setOnClosed(new EventHandler<Event>() {

			@Override
			public void handle(Event handler) {
				centerContain.getTabs().remove(tab);
				bottomContain.getChildren().clear();
			}
		});
		// Added here so that it can be selected: a TabPane selects only tabs it holds.
		centerContain.getTabs().add(tab);
		// Selecting here fires the handler above, so currentDir already points at the new dir when
		// createTab returns.
		centerContain.getSelectionModel().select(tab);
		
		return tab;
	}
	
	
	/**
	 * Linear scan that parses each tab id; every id set in this class is an int written as text,
	 * so the parse succeeds. With more than ten tabs open it returns null without looking, and
	 * every caller here then treats the id as not open. A match is also selected, which is how
	 * openDirTab re-focuses an existing tab.
	 */
	private Tab findTab(int id){
		Boolean hasOpen = false;
		int l = centerContain.getTabs().size();
		// For example, with eleven tabs open, findTab(-100) returns null even if the picture
		// search tab is among them.
		if(l>10){
			return null;
		}
		Tab openTab = null;
		for(int i=0; i < l; i++){
			// Example: tab ids "-110", "5" and "-100"; findTab(5) stops at index 1 and selects
			// that tab.
			if(id == Integer.parseInt(centerContain.getTabs().get(i).getId())){
				openTab = centerContain.getTabs().get(i);
				hasOpen = true;
				break;
			}
		}
		// Only a found tab is selected; on a miss the selection is left alone.
		if(hasOpen){
			centerContain.getSelectionModel().select(openTab);
		}
		return openTab;
	}
	
	/**
	 * 显示模板搜索结果
	 * **/
	
	public void showDirResults(List<Dircell> dirs){
		
		Tab tab = findTab(-102);
		
		if(tab !=null){
			
			// Depends on the layout built below: children were added at explicit indexes 0 (title)
			// and 1 (ScrollPane).
			ScrollPane sp = (ScrollPane)((AnchorPane)tab.getContent()).getChildren().get(1);
			
			sp.setContent(createDirTable(dirs));
			return;
		}
		
		// A synthetic dir whose id -102 is what later calls to findTab look for.
		Dir dir = new Dir();
		dir.setId(-102);
		dir.setName("搜索模板");
		tab = createTab(dir);
		AnchorPane ap = new AnchorPane();
		tab.setContent(ap);
		
		ap.setStyle("-fx-background-color:#E6E6FA;");
		VBox vb = new VBox();
		Text text = new Text("搜索到  "+dirs.size()+" 个目标文件");
		text.setFont(Font.font(null, FontWeight.BOLD, 16));
		vb.getChildren().add(text);
		
		((HashMap<String,Object>)tab.getUserData()).put("title", vb);
		
		AnchorPane.setTopAnchor(vb, 20d);
		AnchorPane.setLeftAnchor(vb, 20d);
		ap.getChildren().add(0,vb);
		
		ScrollPane sp = new ScrollPane();
		
		// Sizes are computed once, not bound. On a 1920 by 1080 screen with a 200-pixel left pane
		// this gives 1920-200-40 = 1680 by 1080-190-50 = 840.
		DoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-leftContain.getWidth()-40);
		DoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-50);
		sp.setPrefSize(width.doubleValue(), height.doubleValue());
		ap.getChildren().add(1,sp);
		sp.setStyle("-fx-background-color:white;-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 5, 0, 0, 0);-fx-border-color:#9C9C9C;-fx-border-width: 1px;");
		AnchorPane.setTopAnchor(sp, 50d);
		AnchorPane.setLeftAnchor(sp, 20d);
		
		
		sp.setContent(createDirTable(dirs));
		
		
	}
	/**
	 * 创建表格
	 * */
	public <T> TableView createDirTable(List<Dircell> dirs){
		
		TableView table = new TableView();
		
		// 20 pixels narrower than the ScrollPane that holds the table, which uses -40. The bound
		// properties are never changed afterwards, so the table keeps its size when the window is
		// resized.
		SimpleDoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-leftContain.getWidth()-60);
		
		SimpleDoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-50);
		
		table.prefHeightProperty().bind(height);
		table.prefWidthProperty().bind(width);
		
		
		// observableArrayList copies dirs into a new list, so later changes to the caller's list
		// do not show in the table.
		final ObservableList<Dircell> data = FXCollections.observableArrayList(dirs);
		
		// This column has no value factory, so its item is always null. Cells on rows that hold
		// data are still not empty and show the blue double-click hint, while filler rows show
		// nothing.
		TableColumn<Dircell, String> openCol = new TableColumn<>("操作");
		openCol.setMinWidth(50);
		openCol.setMinWidth(50);
		openCol.setCellFactory(new Callback<TableColumn<Dircell, String>, TableCell<Dircell, String>>() {
			 public TableCell<Dircell, String> call(TableColumn<Dircell, String> param) {
				 return new TableCell<Dircell,String>(){
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						}
						else{
							Text cellText =  new Text("双击");
				        	cellText.setFont(Font.font(null, 14d));
				        	cellText.setFill(Color.web("#2cace3"));
				        	setGraphic(cellText);
				        }
					}
					
				};
			 }
		});

		
		TableColumn<Dircell, String> dirNameCol = new TableColumn<>("模板名称");
		dirNameCol.setMinWidth(150);
		dirNameCol.setMinWidth(50);
		// PropertyValueFactory looks up a dirNameProperty() method or, failing that, getDirName()
		// on Dircell by reflection; the same applies to dirTypeName and dirKeyValue below.
		dirNameCol.setCellValueFactory(new PropertyValueFactory<Dircell, String>("dirName"));
		
		TableColumn<Dircell, String> dirTypeCol = new TableColumn<>("类型");
		dirTypeCol.setMaxWidth(100);
		dirTypeCol.setMinWidth(50);
		dirTypeCol.setCellValueFactory(new PropertyValueFactory<Dircell, String>("dirTypeName"));
		dirTypeCol.setCellFactory(new Callback<TableColumn<Dircell, String>, TableCell<Dircell, String>>() {
			 public TableCell<Dircell, String> call(TableColumn<Dircell, String> param) {
				 return new TableCell<Dircell,String>(){
					protected void updateItem(String item, boolean empty) {
						super.updateItem(item, empty);
						if (empty) {
							setText(null);
							setGraphic(null);
						}
						else{
							Text cellText =  new Text(item);
				        	cellText.setFont(Font.font(null, 14d));
				        	cellText.setFill(Color.web("#2cace3"));
				        	setGraphic(cellText);
				        }
					}
					
				};
			 }
		});
		
		
		TableColumn<Dircell, String> dirKeyCol = new TableColumn<>("关键词");
		dirNameCol.setMinWidth(250);
		dirKeyCol.setCellValueFactory(new PropertyValueFactory<Dircell, String>("dirKeyValue"));

		table.setItems(data);
		table.getColumns().addAll(openCol,dirNameCol, dirTypeCol,dirKeyCol);
		// Every row is a DirRow that keeps the table and data list, so it can map its index back
		// to a Dircell.
		table.setRowFactory(new Callback<TableView<T>, TableRow<T>>() {
			@Override
			public TableRow<T> call(TableView<T> param) {
				return new DirRow<T>(table,data);
			}
			
		});
		
		return table;
		
	}
	
	
	
	
	/**
	 * A double primary click on a row that holds data builds a Dir with only the id and calls
	 * openDirTab, which loads the full dir from DirDao. A dir already open is just brought to
	 * front.
	 */
	class DirRow<T> extends TableRow<T> {
		
		public DirRow(TableView table,ObservableList<Dircell> items){
			
			setOnMouseClicked(new EventHandler<MouseEvent>() {
				
				@Override
				public void handle(MouseEvent mouseEvent) {
					if(mouseEvent.getButton().equals(MouseButton.PRIMARY)){
				        if(mouseEvent.getClickCount() == 2){
				        	// Filler rows below the last item have an index at or past the item
				        	// count and are ignored.
				        	if(getIndex() < table.getItems().size()){
				        		Dir dir = new Dir();
				        		dir.setId(items.get(getIndex()).getDirId());
				        		
				            	openDirTab(dir);
				        	}
				 
				        }
					}
				}
			});
		}
		
	}
	
	/**
	 * 创建首项Tab页
	 * */
	
	public void createHomeTab(final Application application){
		logger.info("createTab_home");
		
		Tab tab = new Tab();
		tab.setId(String.valueOf(-110));
		
		tab.setText("云 帆 首 页");
		tab.setClosable(false);
		
		AnchorPane ap = new AnchorPane();
		tab.setContent(ap);
		// Added before the token step, so an early return on a null pass_token leaves a titled but
		// empty tab.
		centerContain.getTabs().add(tab);
		
		
		ap.setStyle("-fx-background-color:#E6E6FA;");
		
		VBox vb = new VBox();
		final Text welcomeText = new Text("欢迎使用 云帆助手 ");
		welcomeText.setFont(Font.font(null, FontWeight.BOLD, 16));
		
		
		
		logger.info("保证通信使用公钥加密");
		// Hour-resolution timestamp, ten digits in yyyyMMddHH order, prefixed to
		// FileUtil.getTokenKey() to form the token.
		SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat("yyyyMMddHH");
		String token = mSimpleDateFormat.format(new Date())+FileUtil.getTokenKey();
		
		// A null result stops the method here: no request is sent and no welcome text, ads or
		// scroll pane are added.
		String pass_token=FileUtil.encryptToken(token);
		if(pass_token==null){
			logger.info("pass_token is null");
			return;
		}
		
		
		logger.info("统计...start>>"+AppConfig.currentName);
		// The form sends the plain token and device name, while the token header carries the
		// encrypted form.
		RequestBody body = new FormEncodingBuilder()
				.add("token", token)
				.add("pc", AppConfig.currentName)
				.build();
		
		// Targets getServerAddress plus /h4/pc/open.
		Request request=new Request.Builder()
		.url(AppConfig.getInstance().getServerAddress()+"/h4/pc/open")
		.addHeader("token", pass_token)
		.post(body)
		.build();
		
		// enqueue returns at once, so the tab is built without waiting for the server, and the
		// reply can arrive at any time afterwards.
		ApiClient.getInstance().enqueue(request, new com.squareup.okhttp.Callback(){
			  	@Override 
			  	public void onFailure(Request request, IOException ioException) {
			  		logger.info("pc_open_api is error...."+ioException.getMessage());
					
			  	}
			  	
			  @Override 
			  public void onResponse(Response response) throws IOException {
				  logger.info("pc_open_api is start....");
					if (response.isSuccessful()) {
				    	H4Response h4res = SampleJsonDemo.parseH4Response(response.body().string());
				    	// Only code 1 changes the welcome text; any other code, or an HTTP
				    	// failure, leaves the default greeting.
				    	if(h4res.getCode() == 1){
				    		
			            	// Wrapped in runLater so the Text node is changed on the FX
			            	// application thread, whatever thread delivers the callback.
			            	Platform.runLater(new Runnable() {
			    				
			    				@Override
			    				public void run() {
			    					welcomeText.setText(h4res.getMessage());
			    				}
			    			});
			            	
				    	}
				    }else{
				    	response.body().close();
				    }
			  }
		  	
		 });
		// Logged right after enqueue, before any reply has arrived.
		logger.info("统计...end");
		

		vb.getChildren().add(welcomeText);
		
		AnchorPane.setTopAnchor(vb, 20d);
		AnchorPane.setLeftAnchor(vb, 20d);
		ap.getChildren().add(vb);
		
		ScrollPane sp = new ScrollPane();
		
		// Unlike the other tabs, this width uses a fixed 200 rather than leftContain's current
		// width.
		DoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-200-40);
		DoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-50);
		sp.setPrefSize(width.doubleValue(), height.doubleValue());
		ap.getChildren().add(sp);
		sp.setStyle("-fx-background-color:white;-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 5, 0, 0, 0);-fx-border-color:#9C9C9C;-fx-border-width: 1px;");
		AnchorPane.setTopAnchor(sp, 50d);
		AnchorPane.setLeftAnchor(sp, 20d);
		
		FlowPane pane = new FlowPane();
		pane.setPrefWrapLength(AppConfig.screenBounds.getWidth()+50); 
		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(10, 10, 10, 10));
		
        
        
		// Ad data is fetched on the calling thread before the 0.7 progress report, then showAds
		// fills the flow pane.
		PicJson piclist = AdManager.getInstance().fetchAdJson();
        
        LauncherImpl.notifyPreloader(application, new ProgressMessageNotification("init home page", 0.7));
        
        
        AdManager.getInstance().showAds(pane, piclist);
        
		sp.setContent(pane);
		
		
	}
	/**
	 * 显示文件搜索结果
	 * **/
	
	public void showFileResults(List<SFile> files,int searchType){
		
		Dir dir = new Dir();
		dir.setId(searchType);
		dir.setName(searchType==-100?"搜索图片":"搜索视频");
    	// A hit from findTab is also selected; a miss creates and selects a new tab.
    	Tab tab = findTab(searchType);
    	if(tab==null){
    		tab = createTab(dir);
    	}
    	
    	((HashMap<String,Object>)tab.getUserData()).put("switch", searchType==-100?true:false);
    	
    	
    	AnchorPane ap = new AnchorPane();
    	tab.setContent(ap);
		ap.setStyle("-fx-background-color:#E6E6FA;");
		VBox vb = new VBox();
		Text text = new Text("搜索到  "+files.size()+" 个目标文件");
		text.setFont(Font.font(null, FontWeight.BOLD, 16));
		vb.getChildren().add(text);
		
		((HashMap<String,Object>)tab.getUserData()).put("title", vb);
		
		AnchorPane.setTopAnchor(vb, 20d);
		AnchorPane.setLeftAnchor(vb, 20d);
		ap.getChildren().add(vb);
		
		ScrollPane sp = new ScrollPane();
		
		DoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-leftContain.getWidth()-40);
		DoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-50);
		sp.setPrefSize(width.doubleValue(), height.doubleValue());
		ap.getChildren().add(sp);
		sp.setStyle("-fx-background-color:white;-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 5, 0, 0, 0);-fx-border-color:#9C9C9C;-fx-border-width: 1px;");
		AnchorPane.setTopAnchor(sp, 50d);
		AnchorPane.setLeftAnchor(sp, 20d);
		
		// The flow pane sits at child 0 of a fixed-size content AnchorPane, which becomes the
		// scroll pane's content.
		final DirFlowPane pane = new DirFlowPane(this);
		
		((HashMap<String,Object>)tab.getUserData()).put("pane", pane);
		
		final AnchorPane contain = createContentPane();
		pane.setContainer(contain);
		contain.getChildren().add(0, pane);
		pane.setPrefWrapLength(AppConfig.screenBounds.getWidth()); 
		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(10, 10, 10, 10));
		
		// Any value other than -100 or -101 builds the empty frame with no thumbnails.
		if(searchType ==-100){
			if(files != null){
				for(SFile picFile : files){
					Dir dr = new Dir();
					// The vid comes from the search hit, so the detail bar later looks up the file
					// row under that dir.
					dr.setId(picFile.getVid());
					dr.setVtype(picFile.getVtype());
					// isexist 2 makes the thumb builders tag the node with "from" = "lucene". That
					// hides the remove button in the bottom bar, so search tabs offer only
					// open-location and move.
					picFile.setIsexist(2);
					addPicThumb(pane,picFile,dr);
				}
			}
			
		}else if(searchType ==-101){
			if(files != null){
				for(SFile vedioFile : files){
					Dir dr = new Dir();
					dr.setId(vedioFile.getVid());
					dr.setVtype(vedioFile.getVtype());
					vedioFile.setIsexist(2);
	        		addVideoThumb(pane,vedioFile,dr);
				}
			}
		}
		
		
		
		sp.setContent(contain);
	}
	
	
	
	/**
	 * Opens a dir's tab, or only selects it if findTab already finds it. The id is reloaded
	 * through DirDao, so a caller may pass a Dir holding just the id; an unknown id opens nothing.
	 * The tab gets a title with help text, add, edit and delete buttons, a picture/video toggle
	 * for vtypes 2 and 3, keyword chips stored under "tag", and a DirFlowPane under "pane" that is
	 * filled according to vtype.
	 */
	public void openDirTab(Dir dir){
		
		if(findTab(dir.getId())!=null){
			return;
		}
		
		final Dir dir0  = DirDao.getInstance().findById(dir.getId());
		if(dir0 == null){
			return;
		}
		final Tab tab = createTab(dir0);
    	
    	final AnchorPane ap = new AnchorPane();
    	tab.setContent(ap);
		ap.setStyle("-fx-background-color:#E6E6FA;");
		
		HBox hb = new HBox();
		hb.setSpacing(20d);
		// The section title is looked up by vtype, so the header names the kind of dir rather than
		// the dir itself.
		Text text = new Text(AppConfig.sectionTitles.get(dir0.getVtype()));
		text.setFont(Font.font(null, FontWeight.BOLD, 16));
		Text helpText =  new Text("[ CTRL+鼠标进行操作 ]");
		helpText.setFont(Font.font(null, FontWeight.BOLD, 12));
		hb.getChildren().addAll(text,helpText);
		
		((HashMap<String,Object>)tab.getUserData()).put("title", hb);
		
		AnchorPane.setTopAnchor(hb, 20d);
		AnchorPane.setLeftAnchor(hb, 20d);
		
		ap.getChildren().add(hb);
		
		
		
		
		//创建按钮
		ImageView image1 = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/add_24.png")));
		image1.setFitWidth(14d);
		image1.setFitHeight(14d);
		
		ImageView image2 = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/edit_24.png")));
		image2.setFitWidth(14d);
		image2.setFitHeight(14d);
		ImageView image3 = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/delete_24.png")));
		image3.setFitWidth(14d);
		image3.setFitHeight(14d);
		
		ImageView image4 = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/Switch_32px.png")));
		image4.setFitWidth(18d);
		image4.setFitHeight(18d);
		
		Text text1 =  new Text("增加");
		text1.setFont(Font.font(null, 12d));
		Text text2 = new Text("编辑");
		text2.setFont(Font.font(null, 12d));
		Text text3 = new Text("删除");
		text3.setFont(Font.font(null, 12d));
		
		Text text4 = new Text("图片/视频");
		text4.setFont(Font.font(null, 12d));
		text4.setFill(Color.WHITE);
		
		HBox hboxadd = new HBox();
		hboxadd.setId("hbox-custom2");
		hboxadd.getChildren().addAll(image1,text1);
		
		HBox hboxedit = new HBox();
		hboxedit.setId("hbox-custom2");
		hboxedit.getChildren().addAll(image2,text2);
		
		HBox hboxdelete = new HBox();
		hboxdelete.setId("hbox-custom2");
		hboxdelete.getChildren().addAll(image3,text3);
		
		final HBox hboxpicvediochange = new HBox();
		hboxpicvediochange.setPrefSize(107d, 53d);
		hboxpicvediochange.setId("hbox-custom4");
		hboxpicvediochange.getChildren().addAll(image4,text4);
		
		
		((HashMap<String,Object>)tab.getUserData()).put("switch", true);
		
		// The add button picks the file window for vtypes 0 to 3. Other vtypes, such as the 4 used
		// by newOfficeAction, do nothing on click.
		hboxadd.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				//弹出添加文件框
				switch (dir0.getVtype()) {
				case 0://picture
					mainApp.openPicFileWindow(dir0.getId(),dir0.getName());
					
					break;
				case 1://video
					mainApp.openVedioFileWindow(dir0.getId(),dir0.getName());
					break;
				case 2://cartoon
					mainApp.openCartoonFileWindow(dir0.getId(),dir0.getName());
					break;
				case 3://actor
					mainApp.openActorFileWindow(dir0.getId(),dir0.getName());
					break;

				default:
					break;
				}
				
			}
		});
		
		hboxedit.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				//弹出编辑对话框
				DirEditDialog dialog = new DirEditDialog(stage,dir0.getVtype(), dir0);
				dialog.setApp(getInstance());
				dialog.show();
			}
		});
		
		hboxdelete.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				//弹出删除确认框
				Action resp = Dialogs.create()
						.owner(stage)
						.title("确认放弃模板")
						.masthead(null)
					    .message("操作不会改变电脑实际文件,但模板内的逻辑关系将释放!")
					    .actions(Dialog.Actions.OK,Dialog.Actions.CANCEL)
					    .showConfirm();
				   // deleteCurrentDir acts on currentDir, which here is this tab's dir because the
				   // button lives on the selected tab.
				   if (resp == Dialog.Actions.OK) {
					   deleteCurrentDir();
				   
				   }
				
			}
		});
		
		
		
		hboxpicvediochange.setOnMouseClicked(new EventHandler<MouseEvent>() {

			@Override
			public void handle(MouseEvent event) {
				
				// Flips the tab's "switch" and reloads the pane. Example: "switch" is true
				// (pictures), so a click shows the Switch_no icon, stores false, and
				// refreshDirPane then lists only video files. The next click brings back the
				// Switch icon and pictures.
				Boolean isShowPic = (Boolean)((HashMap<String,Object>)tab.getUserData()).get("switch");
				ImageView image = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/Switch_no_32px.png")));
				// Unboxing needs a non-null value; openDirTab sets "switch" to true before this
				// handler can run.
				if(isShowPic == false){
					image = new ImageView(new Image(getClass().getResourceAsStream("/com/renlato/img/Switch_32px.png")));
				}
				
				image.setFitWidth(18d);
				image.setFitHeight(18d);
				hboxpicvediochange.getChildren().remove(0);
				hboxpicvediochange.getChildren().add(0, image);
				
				((HashMap<String,Object>)tab.getUserData()).put("switch", !isShowPic);
				
				Dir dr = (Dir)((HashMap<String,Object>)tab.getUserData()).get("dir");
				DirFlowPane pane = (DirFlowPane)((HashMap<String,Object>)tab.getUserData()).get("pane");
				// Uses the dir and pane stored in this tab's map, not captured locals, so it
				// always reloads the tab's own pane.
				refreshDirPane(dr,pane);
				
			}
		});
		
		
		ap.getChildren().add(hboxadd);
		
		AnchorPane.setTopAnchor(hboxadd, 20d);
		AnchorPane.setRightAnchor(hboxadd, 80d);
		
		ap.getChildren().add(hboxedit);
		
		AnchorPane.setTopAnchor(hboxedit, 20d);
		AnchorPane.setRightAnchor(hboxedit, 180d);
		
		ap.getChildren().add(hboxdelete);
		
		AnchorPane.setTopAnchor(hboxdelete, 20d);
		AnchorPane.setRightAnchor(hboxdelete, 280d);
		// Only cartoon (2) and actor (3) dirs get the toggle, since their files are split into
		// pictures and videos in refreshDirPane.
		if(dir0.getVtype()==2 || dir0.getVtype()==3 ){
			ap.getChildren().add(hboxpicvediochange);
			AnchorPane.setTopAnchor(hboxpicvediochange, 75d);
			AnchorPane.setLeftAnchor(hboxpicvediochange, 20d);
		}
		
		//显示组织内的模板关键词
		FlowPane flowp = new FlowPane();
		// The chips built below from dir0's picext are stored under "tag", and onChanged clears
		// and rebuilds them in the same form.
		flowp.setPrefWrapLength(AppConfig.screenBounds.getWidth()-leftContain.getWidth()); 
		((HashMap<String,Object>)tab.getUserData()).put("tag", flowp);
		
		for(DirExt dirext : dir0.getPicext()){
			final HBox hbext = new HBox();
    		hbext.setId("hbox-custom");
    		
    		Text txt1 = new Text(dirext.getKeyname()+":");
    		txt1.setFont(Font.font(null, 12d));
    		
    		Text txt2 = new Text(dirext.getValueshow());
    		txt2.setFill(Color.CORNFLOWERBLUE);
    		txt2.setFont(Font.font(null, 12d));
    		
    		hbext.getChildren().addAll(txt1,txt2);
			
    		flowp.getChildren().add(hbext);
		}
		
		
		ap.getChildren().add(flowp);
		AnchorPane.setTopAnchor(flowp, 45d);
		AnchorPane.setLeftAnchor(flowp, 15d);
		
		ScrollPane sp = new ScrollPane();
		
		// The height subtracts 100 rather than 50 because this scroll pane starts at y=100, below
		// the chips, instead of y=50.
		DoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-leftContain.getWidth()-40);
		DoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-100);
		sp.setPrefSize(width.doubleValue(), height.doubleValue());
		ap.getChildren().add(sp);
		sp.setStyle("-fx-background-color:white;-fx-effect: dropshadow(three-pass-box, rgba(0,0,0,0.8), 5, 0, 0, 0);-fx-border-color:#9C9C9C;-fx-border-width: 1px;");
		AnchorPane.setTopAnchor(sp, 100d);
		AnchorPane.setLeftAnchor(sp, 20d);
		
		// Stored as "pane" so the toggle handler can find and refill it.
		final DirFlowPane pane = new DirFlowPane(this);
		
		((HashMap<String,Object>)tab.getUserData()).put("pane", pane);
		
		final AnchorPane contain = createContentPane();
		pane.setContainer(contain);
		contain.getChildren().add(0, pane);
		
		pane.setPrefWrapLength(AppConfig.screenBounds.getWidth()); 
		pane.setHgap(10);
		pane.setVgap(10);
		pane.setPadding(new Insets(10, 10, 10, 10));
		
		// Type 0 shows every file as a picture and type 1 every file as a video, both loaded from
		// the database. Types 2 and 3 go through refreshDirPane, which filters by "switch"; that
		// is true here, so pictures show first.
		switch (dir0.getVtype()) {
		case 0:
			fillDirPaneByType(dir0, pane,null);
			break;
		case 1:
			fillDirPane(dir0, pane,null);
			break;
		case 2:
			refreshDirPane(dir0, pane);
			break;
		case 3:
			refreshDirPane(dir0, pane);
			break;
		default:
			break;
		}
		
		
		
		sp.setContent(contain);
	}
	
	/**
	 * Reloads a dir's files and shows only the kind selected by the "switch" flag of the currently
	 * selected tab, which is the dir's own tab both when openDirTab calls this and when its toggle
	 * is clicked. Pictures include compressed files; videos do not. Example: a picture file, a
	 * video file and a compressed file with "switch" true go to fillDirPaneByType as the picture
	 * and the compressed file; with false, only the video goes to fillDirPane.
	 */
	private void refreshDirPane(Dir dir0,DirFlowPane pane){
		pane.getChildren().clear();
		
		
		List<SFile> files = SFileDao.getInstance().findByVid(dir0.getId());
		//获取显示模板状态
		Tab openTab = null;
		// Looks up the tab through the static instance and takes the first tab that reports itself
		// selected.
		for(Tab tab: MainController.getInstance().getCenterContain().getTabs()){
			if(tab.isSelected()){
				openTab = tab;
				break;
			}
		}
		
		if(files==null){
			return;
		}
		// Defaults to pictures when the tab has no user data or no "switch" entry.
		Boolean isPic = true;

		if(openTab.getUserData()!= null && ((HashMap<String,Object>)openTab.getUserData()).get("switch")!=null){
			isPic=(Boolean)((HashMap<String,Object>)openTab.getUserData()).get("switch");
		}
		
		// Passing a list, even an empty one, keeps the fill methods from querying the database
		// again.
		List<SFile> dfiles = new ArrayList<>();
		for(SFile sfile:files ){
			
			
			String ext =Files.getFileExtension(sfile.getFpath());
			if(!isPic && FileUtil.isVideo(ext)){
				dfiles.add(sfile);
			}else if(isPic && (FileUtil.isPicture(ext) || FileUtil.isCompressed(ext))){
				dfiles.add(sfile);
			}
			
		}
		// Chooses the renderer by flag, so compressed files are drawn as picture thumbnails.
		if(isPic){
			this.fillDirPaneByType(dir0, pane, dfiles);
		}else{
			this.fillDirPane(dir0, pane, dfiles);
		}
		
	}
	
	
	/**
	 * files null means load every file of the dir from SFileDao. A non-null list is used as given,
	 * and an empty list shows nothing.
	 */
	private void fillDirPane(Dir dir,DirFlowPane pane,List<SFile> files){
		List<SFile> lfiles = null;
		// Each file becomes a video thumbnail; files missing on disk or absent from dirsByPath are
		// skipped inside addVideoThumb.
		if(files!=null){
			lfiles = files;
		}else{
			lfiles = SFileDao.getInstance().findByVid(dir.getId());
		}
		
		
		if(lfiles==null){
			return;
		}
		
		
		for(SFile file:lfiles){
			addVideoThumb(pane, file,dir);
		}
				
	}

	
	
	/**
	 * Adds one video box to the pane. It skips files missing on disk, generates a thumbnail with
	 * Ffmpeg only when none is cached, and uses a bundled icon for compressed files. A file with
	 * no entry in SFileDao.dirsByPath gets no box at all. The box carries "info", "dir" and maybe
	 * "from" properties for the bottom bar.
	 */
	public void addVideoThumb(DirFlowPane pane,SFile file,final Dir dir){
		File f = new File(file.getFpath());
		if(!f.exists()){
			return;
		}
		
		// Thumbnails are cached on disk under baseDir/res/thumbs, which is also where addPicThumb
		// writes.
		String thumbsDir = AppConfig.baseDir+File.separator+"res"+File.separator+"thumbs";
		
		// One cache folder per source folder, named by the absolute value of the parent File's
		// hashCode. Math.abs(Integer.MIN_VALUE) stays negative, so that one case gives a name
		// starting with a minus sign.
		String absDir = thumbsDir+File.separator+Math.abs(f.getParentFile().hashCode());
		
		File fDir = new File(absDir);
		if(!fDir.exists()){
			fDir.mkdirs();
		}
		
		String ext = Files.getFileExtension(file.getFpath());
		
		// The cache name is the video's base name plus .jpg; for example, clip.mp4 is cached as
		// clip.jpg in its folder's cache directory.
		String thumb = absDir+File.separator+Files.getNameWithoutExtension(f.getAbsolutePath())+ ".jpg";
		
		
		// Compressed files get a .zip cache name, which is never created; the bundled icon is
		// shown instead.
		if(FileUtil.isCompressed(ext)){
			thumb = absDir+File.separator+Files.getNameWithoutExtension(f.getAbsolutePath())+ ".zip";
		}
		// Ffmpeg runs only for non-compressed files whose .jpg is not cached yet, so each video's
		// thumbnail is made once and reused.
		if(!new File(thumb).exists() && !FileUtil.isCompressed(ext)){
			//命令行
			Ffmpeg.start(f.getAbsolutePath(),"8", thumb);
		}
		
		// Loaded from the cache path by file URL, then replaced by the bundled icon for compressed
		// files.
		Image thumbImageFile = new Image("file:" + thumb);
		if(FileUtil.isCompressed(ext)){
			thumbImageFile = new Image(getClass().getResourceAsStream("/com/renlato/img/compressed_48px.png"));
		}
		
		
		double srcWidth = thumbImageFile.getWidth();
		
		double srcHeight = thumbImageFile.getHeight();
		ImageView tImageView = new ImageView(thumbImageFile);
		// Shown 20 pixels narrower than the image's own width, at its own height.
		tImageView.setFitWidth(srcWidth-20);
		tImageView.setFitHeight(srcHeight);
		
		VBox vb = new VBox();
		vb.setSpacing(3d);
		
		
		
		
		Text nameTxt = new Text(FileUtil.abbreviate(Files.getNameWithoutExtension(f.getAbsolutePath()), 30, ""));
		nameTxt.setFont(Font.font(null, FontWeight.BOLD, 14));
		HBox infoHb = new HBox();
		infoHb.setStyle("-fx-background-color:#E0EEEE;");
		
        // Fixed at 258 by 86 by setting pref, min and max alike.
        infoHb.setPrefSize(itemWidth+130, itemHeight+14);
        infoHb.setMinSize(itemWidth+130, itemHeight+14);
        infoHb.setMaxSize(itemWidth+130, itemHeight+14);
		
        infoHb.setSpacing(3d);
        infoHb.setPadding(new Insets(5, 5, 5, 5));
        infoHb.setAlignment(Pos.CENTER_LEFT);
       
        
        // dirsByPath maps an absolute path to every dir that contains that file; a path with no
        // entry returns here, before anything is added to the pane.
        ArrayList<Dir> dirsList=SFileDao.dirsByPath.get(f.getAbsolutePath());
	    
        if(dirsList==null){
        	return ;
        }
        VBox dirsBox = new VBox();
        dirsBox.setSpacing(0d);
	    for(int i=0;i<dirsList.size();i++){
	    	final Dir linkDir = dirsList.get(i);
	    	
	    	Hyperlink linkDirTxt = new Hyperlink(linkDir.getName());
		    linkDirTxt.setPadding(new Insets(0, 0, 0, 0));
		    linkDirTxt.setUnderline(true);
		    linkDirTxt.setWrapText(true);
		    linkDirTxt.setStyle("-fx-text-fill: black;");

		    linkDirTxt.setOnAction(new EventHandler<ActionEvent>() {
		     public void handle(ActionEvent e) {
		    	 //先看Tab是否存在
		     	openDirTab(linkDir);
		     }
		    });
		    dirsBox.getChildren().add(linkDirTxt);
	    }
		
		infoHb.getChildren().addAll(tImageView,dirsBox);
		vb.getChildren().addAll(nameTxt,infoHb);
		// The outer VBox is the selectable node for videos. Its "info" File and "dir" are read by
		// showFileDetail, showMultiSelectBar and removeFile.
		vb.getProperties().put("info", new File(file.getFpath()));
		vb.getProperties().put("dir", dir);
		
		// isexist 2 is set only by showFileResults, so "from" = "lucene" marks search hits.
		if(file.getIsexist()!=null && file.getIsexist()==2){
			vb.getProperties().put("from", "lucene");
		}
		
		pane.getChildren().add(vb);
	}
	
	
	
	
	
	
	/**
	 * Same contract as fillDirPane, but each file becomes a picture thumbnail.
	 */
	private void fillDirPaneByType(Dir dir,DirFlowPane pane ,List<SFile> files){
		List<SFile> lfiles = null;
		if(files!=null){
			lfiles = files;
		}else{
			lfiles = SFileDao.getInstance().findByVid(dir.getId());
		}
		
		if(lfiles==null){
			return;
		}
		
		
		for(SFile file:lfiles){
			addPicThumb(pane, file,dir);
		}
				
	}
	
	/**
	 * Adds one picture box to the pane. It skips files missing on disk and creates a cached
	 * thumbnail scaled to fit 60 by 80 the first time, using the original file name. It links
	 * every other dir that holds the same path, and puts the "info", "dir" and maybe "from"
	 * properties on the box itself. Files without an entry in dirsByPath get no box.
	 */
	public void addPicThumb(DirFlowPane pane,SFile file,final Dir dir){
		File f = new File(file.getFpath());
		if(!f.exists()){
			return;
		}
		
		String thumbsDir = AppConfig.baseDir+File.separator+"res"+File.separator+"thumbs";
		
		String absDir = thumbsDir+File.separator+Math.abs(f.getParentFile().hashCode());
		
		File fDir = new File(absDir);
		if(!fDir.exists()){
			fDir.mkdirs();
		}
		
		// The cache keeps the full file name, extension included, inside the folder chosen by the
		// parent's hash.
		String thumb = absDir+File.separator+f.getName();
		
		BufferedImage scaledImg = null;
		String ext = Files.getFileExtension(f.getAbsolutePath());
		
		File thumbFile = new File(thumb);
		
		// Scaling runs only once per picture; compressed files skip it and show the bundled icon.
		if(!thumbFile.exists() && !FileUtil.isCompressed(ext)){
			java.awt.Image srcImg = Toolkit.getDefaultToolkit().getImage(f.getAbsolutePath());
			
			BufferedImage buffImg = ImageUtils.toBufferedImage(srcImg);
			
			// FileUtil.scaleToFit returns the new width and height for the box given by thumbWidth
			// and thumbHeight, and ImageFilter resamples the image to that size.
			double[] newImgWH = FileUtil.scaleToFit(buffImg.getWidth(),buffImg.getHeight(), thumbWidth, thumbHeight);
			ImageFilter filter = new ImageFilter((int)newImgWH[0],(int)newImgWH[1]);
			scaledImg = filter.filter(buffImg, null);
			try {
				// The file extension doubles as the ImageIO format name, so the thumbnail is
				// written in the same format as the source. IOExceptions are swallowed, and the
				// image buffers are flushed in finally either way.
				ImageIO.write(scaledImg, ext, thumbFile);
				SwingFXUtils.toFXImage(scaledImg, new WritableImage(scaledImg.getWidth(), scaledImg.getHeight()));
			} catch (IOException e) {
			}finally{
				if(scaledImg!=null){
					scaledImg.flush();
				}
				if(buffImg != null){
					buffImg.flush();
				}
			}
			

			
		}
		
		// Loaded from the cache path; the compressed check below uses the cache name's extension,
		// which matches the source's because the name is kept.
		Image thumbImageFile = new Image("file:" + thumb);
		if(FileUtil.isCompressed(Files.getFileExtension(thumb))){
			thumbImageFile = new Image(getClass().getResourceAsStream("/com/renlato/img/compressed_48px.png"));
		}
		
		
		double srcWidth = thumbImageFile.getWidth();
		double srcHeight = thumbImageFile.getHeight();
		ImageView tImageView = new ImageView(thumbImageFile);
		// Displayed at the thumbnail's own pixel size, at most the 60 by 80 it was scaled to.
		tImageView.setFitWidth(srcWidth);
		tImageView.setFitHeight(srcHeight);
		
	
		HBox infoHb = new HBox();
		infoHb.setStyle("-fx-background-color:#E0EEEE;");
		
        // Fixed at 190 by 94 by setting pref, min and max alike.
        infoHb.setPrefSize(thumbWidth+130, thumbHeight+14);
        infoHb.setMinSize(thumbWidth+130, thumbHeight+14);
        infoHb.setMaxSize(thumbWidth+130, thumbHeight+14);
		
        infoHb.setSpacing(3d);
        infoHb.setPadding(new Insets(5, 5, 5, 5));
        infoHb.setAlignment(Pos.CENTER_LEFT);
        
        //获取所有模板
        ArrayList<Dir> dirsList=SFileDao.dirsByPath.get(f.getAbsolutePath());
	    
        // Unlike addVideoThumb, the link list below leaves out the dir being shown, so only other
        // dirs holding the same file appear.
        if(dirsList==null){
        	return ;
        }
        VBox dirsBox = new VBox();
        dirsBox.setSpacing(0d);
	    for(int i=0;i<dirsList.size();i++){
	    	final Dir linkDir = dirsList.get(i);
	    	// Compared through intValue because comparing two Integer objects with != would test
	    	// identity, not value.
	    	if(linkDir.getId().intValue()!=dir.getId().intValue()){
	    		Hyperlink linkDirTxt = new Hyperlink(linkDir.getName());
			    linkDirTxt.setPadding(new Insets(0, 0, 0, 0));
			    linkDirTxt.setUnderline(true);
			    linkDirTxt.setWrapText(true);
			    linkDirTxt.setStyle("-fx-text-fill: black;");

			    linkDirTxt.setOnAction(new EventHandler<ActionEvent>() {
			     public void handle(ActionEvent e) {
			    	 //先看Tab是否存在
			     	openDirTab(linkDir);
			     }
			    });
			    dirsBox.getChildren().add(linkDirTxt);
	    	}
	    }
		
		infoHb.getChildren().addAll(tImageView,dirsBox);
		
		// For pictures the info box is itself the selectable node, so "info" and "dir" sit on it
		// rather than on an outer VBox.
		infoHb.getProperties().put("info", new File(file.getFpath()));
		infoHb.getProperties().put("dir", dir);
		
		if(file.getIsexist()!=null && file.getIsexist()==2){
			infoHb.getProperties().put("from", "lucene");
		}
		
		pane.getChildren().add(infoHb);
	}
	
	/**
	 * 创建Anchorpane容器
	 * */
	public AnchorPane createContentPane(){
		final AnchorPane contain=new AnchorPane();
		
		SimpleDoubleProperty width = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth()-leftContain.getWidth()-40);
		
		SimpleDoubleProperty height = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight()-190-50);
		
		// Example: a 1920 by 1080 screen with a 200-pixel left pane gives 1680 by 840.
		contain.prefHeightProperty().bind(height);
		contain.prefWidthProperty().bind(width);
		
		return contain;
	}
	
	
	
	
	
	
	
	
	/**
	 * Groups dirs under the static root by vtype. The first dir seen for a vtype becomes that
	 * group's header, through a second TreeItem of the same Dir. Every dir whose name is not a
	 * section title is also listed as a child of its group, the header dir included. Example: X
	 * (vtype 0, a section title) then Y (vtype 0) gives header X with child Y. If Y comes first, Y
	 * is both header and child, and X adds nothing.
	 */
	private TreeView<Dir> createLeftTree(double width,double height) {
		
		//root item
		Dir rootDir = new Dir();
		rootDir.setName("Root");
		// Reused if it already exists, so a second call adds the loaded dirs again under the same
		// root.
		if(rootItem==null){
			rootItem=new TreeItem<Dir>(rootDir);
		}
		
		dirTree=new TreeView<Dir>(rootItem);
		// Every tree cell is a DirTreeCell.
		dirTree.setCellFactory((TreeView<Dir> p) -> new DirTreeCell());
		dirTree.setPrefSize(width, height);
		dirTree.setStyle("-fx-background-color:white;");
		
		//mouse event
        dirTree.getSelectionModel().selectedItemProperty().addListener((v,oldValue,newValue) ->{
        	// Removing the selected item clears the selection.
        	if(newValue==null){
        		return;
        	}
        	Dir selectDir=newValue.getValue();
        	
        	// Section-title items are group headers; selecting them opens nothing, while any other
        	// dir opens or selects its tab.
        	if(!AppConfig.sectionTitleList.contains(selectDir.getName())){
        		openDirTab(selectDir);
        	}
        	
        });

	
		try {

			   List<Dir> list =  DirDao.getInstance().findAll();
			   dirList.addAll(list);
			   // dirList keeps database order, so the first dir of each vtype in that order
			   // becomes the group header.
			   for(Dir dir : dirList){
				   TreeItem<Dir> item = new TreeItem<Dir>(dir);
				   boolean isExist = false;
				   // Groups are matched by vtype compared through intValue, so equal Integer
				   // values match even when they are distinct objects.
				   for(TreeItem<Dir> tree:rootItem.getChildren()){
					   if(tree.getValue().getVtype().intValue() == dir.getVtype().intValue()){
						   
						   if(!AppConfig.sectionTitleList.contains(item.getValue().getName())){
							   tree.getChildren().add(item);
						   }
						   
						   isExist = true;
						   break;
					   }
	           
				   }
				   // No group exists for this vtype yet, so the dir itself becomes the new header.
				   if(!isExist){
					   TreeItem<Dir> item1 = new TreeItem<Dir>(dir);
					   rootItem.getChildren().add(item1);
					   
					   if(!AppConfig.sectionTitleList.contains(item.getValue().getName())){
						   item1.getChildren().add(item);
					   }
					   
				   }
				   
			   }
		
			// Inside the try, so when findAll throws, the root stays visible and the tree is not
			// made editable.
			dirTree.setShowRoot(false);
			dirTree.setEditable(true);
			
		} catch (SQLException e) {
			e.printStackTrace();
		}
		
		return dirTree;
		
	}

	
	/**
	 * 初始化底部动作条
	 * */
	
	public void initBottomPane(){
		// The bottom bar starts empty; selection events and tab changes fill or clear it.
		bottomContain.setPrefHeight(50d);
		bottomContain.setStyle("-fx-background-color:white;-fx-border-color:#9C9C9C;-fx-border-width: 1px;");
	}
	
	
	/**
	 * Always clears first, so a null selection simply empties the bar.
	 */
	@Override
	public void onNodeSelected(Node node) {
		//清除操作栏
		bottomContain.getChildren().clear();
		if(node == null){
			return;
		}
		showFileDetail(node);
		
	}

	/**
	 * Null or empty clears the bar; one node shows its file details; two or more show the batch
	 * bar.
	 */
	@Override
	public void onNodesSelected(LinkedList<Node> nodes) {
		//清除所有子节点
		bottomContain.getChildren().clear();

		if(nodes == null){
			return;
		}
		if(nodes!=null){//如果该对象为空，则直接返回
			if(nodes.size()==0){
				return;
			}
		}
		// A single node goes through showFileDetail, just as onNodeSelected does.
		if(nodes.size()==1){
			
			showFileDetail(nodes.get(0));
			
		}else{
			
			showMultiSelectBar(nodes);
			
		}
	}
	
	/**
	 * Batch actions for several nodes. Only the first node's "from" and "dir" are read, for the
	 * remove button and the move dialog. Every thumbnail in one tab shares that dir in a dir tab,
	 * and the "lucene" mark in a search tab.
	 */
	public void showMultiSelectBar(final LinkedList<Node> nodes){
		HBox hbButton = new HBox();
		hbButton.setSpacing(10d);
		
		Button removeButton = new Button(" 移  除  ");
		Button moveButton =  new Button(" 移  动  ");
		
		// Search hits get only move, because removeFile would look up the SFile under the hit's
		// own dir.
		String from = (String)nodes.get(0).getProperties().get("from");
		
		if(from!=null &&from.equals("lucene")){
			hbButton.getChildren().addAll(moveButton);
		}else{
			hbButton.getChildren().addAll(removeButton,moveButton);
		}
		
		
		
		removeButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				for(Node node :nodes){
					removeFile(node);
				}
				
			}
		});
		
		moveButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				ObservableList<File> newfiles = FXCollections.observableArrayList();
				for(Node node :nodes){
					newfiles.add((File)node.getProperties().get("info"));
				}
				
				// The move dialog is limited to the first node's vtype and excludes its dir id as
				// a target.
				Dir dir = (Dir)nodes.get(0).getProperties().get("dir");
				FileMoveDialog fDialog = new FileMoveDialog(stage, "选择模板", newfiles,false,dir.getVtype());
				fDialog.setExcludeDirId(dir.getId());
				fDialog.setController(instance);
				fDialog.show();
				
			}
		});
		
		
		Text helpText =  new Text("已经选择 "+nodes.size()+" 个项目");
		helpText.setFont(Font.font(null, 12d));
		
		bottomContain.getChildren().add(hbButton);
		AnchorPane.setRightAnchor(hbButton, 15d);
		AnchorPane.setBottomAnchor(hbButton, 10d);
		
		bottomContain.getChildren().add(helpText);
		AnchorPane.setLeftAnchor(helpText, 15d);
		AnchorPane.setTopAnchor(helpText, 5d);
		
		
	}
	
	/**
	 * One worker thread shared by document opening, remark tips and dir deletion, so those tasks
	 * run one at a time in the order they were submitted.
	 */
	public static ExecutorService executor = Executors.newSingleThreadExecutor();
	
	/**
	 * shutdown lets queued tasks finish and rejects new ones; any execute call made afterwards
	 * throws RejectedExecutionException.
	 */
	public static void shutdownExecutor(){
		if(executor!=null){
    		executor.shutdown();
    	}
	}
	
	/**
	 * Removes a file from one dir, not from disk. A background Task deletes the SFile row for the
	 * node's dir and path, drops that dir from the path's dirsByPath list, removes the path
	 * entirely once no dir remains, and saves the cache. The node leaves the pane at once, without
	 * waiting for the Task.
	 */
	public void removeFile(final Node node){
		Task<?> removeFileTask= new Task<Object>() {
    		
            @Override protected Object call() throws Exception {
            	
            	// Read inside the Task, but the node's properties are set when it is built and not
            	// changed afterwards.
            	File file = (File)node.getProperties().get("info");
        		Dir dir = (Dir)node.getProperties().get("dir");
        		
        		//删除文件
        		SFile sfile = SFileDao.getInstance().findByVidAndPath(dir.getId(), file.getAbsolutePath());
        		// An exception thrown here is kept inside the Task and not printed, because
        		// nothing observes this Task's state.
        		SFileDao.getInstance().delete(sfile);
        		// Only the first list entry with this dir id is removed, followed by an immediate
        		// break, so the loop never continues over a list that has just changed.
        		if(SFileDao.dirsByPath.containsKey(file.getAbsolutePath())){
        			ArrayList<Dir> dirsList=SFileDao.dirsByPath.get(file.getAbsolutePath());
        			//先找到对应的dir id删除
        			for(int i=0;i<dirsList.size();i++){
        				if(dirsList.get(i).getId().intValue()==dir.getId().intValue()){
        					dirsList.remove(i);
        					break;
        				}
        			}
        			// Example: a path linked to dirs 3 and 7 loses dir 7 and keeps [3]; removing 3
        			// as well drops the path from dirsByPath.
        			if(dirsList.size()==0){
        				SFileDao.dirsByPath.remove(file.getAbsolutePath());
        			}
        			SFileDao.getInstance().saveCache();
        			
        			return null;
        		}
            	return null;
            
            }
        };
        
        // Each removal gets its own thread, so several removals can run at the same time.
        new Thread(removeFileTask).start();
        //移除
        ((DirFlowPane)node.getParent()).getChildren().remove(node);
        
	}
	
	/**
	 * Fills the bottom bar for one file with buttons (open location, remove unless it is a search
	 * hit, move), its path and size, and an editable remark. If the SFile row for this dir and
	 * path is gone, it shows a warning and returns before anything is added, which leaves the bar
	 * empty.
	 */
	public void showFileDetail(final Node node){
		
		final File file = (File)node.getProperties().get("info");
		final Dir dir = (Dir)node.getProperties().get("dir");
		HBox hbButton = new HBox();
		hbButton.setSpacing(10d);
		Button openInSysButton =  new Button("打开文件位置");
		openInSysButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				try {
					// Opens Explorer with the file selected through rundll32, so this button
					// relies on a Windows shell.
					Runtime.getRuntime().exec("rundll32 SHELL32.DLL,ShellExec_RunDLL Explorer.exe /select,"+file.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}
		});
		
		Button removeButton = new Button(" 移  除  ");
		removeButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				removeFile(node);
				
			}
		});
		
		Button moveButton =  new Button(" 移  动  ");
		moveButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				ObservableList<File> newfiles = FXCollections.observableArrayList();
				newfiles.add(file);
				FileMoveDialog fDialog = new FileMoveDialog(stage, "选择模板", newfiles,false,dir.getVtype());
				fDialog.setExcludeDirId(dir.getId());
				fDialog.setController(instance);
				fDialog.show();
				
			}
		});
		
		// "from" = "lucene" hides the remove button, matching showMultiSelectBar.
		String from = (String)node.getProperties().get("from");
		
		if(from!=null &&from.equals("lucene")){
			hbButton.getChildren().addAll(openInSysButton,moveButton);
		}else{
			hbButton.getChildren().addAll(openInSysButton,removeButton,moveButton);
		}
		
		
		FlowPane flowPane = new FlowPane();
		flowPane.setPrefWrapLength(AppConfig.screenBounds.getWidth()-leftContain.getWidth()); 
		flowPane.setHgap(30);
		HBox hbFilePath = new HBox();
		hbFilePath.setSpacing(5d);
		Text text1 = new Text("位置:");
		text1.setFont(Font.font(null, 12d));
		Text text2 = new Text(file.getAbsolutePath());
		text2.setFont(Font.font(null, 12d));
		hbFilePath.getChildren().addAll(text1,text2);
		flowPane.getChildren().add(hbFilePath);
		
		HBox hbFileSize = new HBox();
		hbFileSize.setSpacing(5d);
		Text text3 = new Text("大小:");
		text3.setFont(Font.font(null, 12d));
		String fsize =  "未知";
		// Integer division rounds down: 5,500,000 bytes is over 1,048,576, so 5,500,000/1,048,576
		// gives "5MB". Files of 1024 bytes or less keep the unknown-size text.
		if(file.length()>(1024*1024*1024)){
			fsize =  (file.length()/(1024*1024*1024))+"GB";
		}else if(file.length()>(1024*1024)){
			fsize =  (file.length()/(1024*1024))+"MB";
		}else if(file.length()>(1024)){
			fsize =  (file.length()/(1024))+"KB";
		}
		Text text4 = new Text(fsize);
		text4.setFont(Font.font(null, 12d));
		hbFileSize.getChildren().addAll(text3,text4);
		flowPane.getChildren().add(hbFileSize);
		
		HBox hbFileRemark = new HBox();
		hbFileRemark.setSpacing(5d);
		Text textRemark = new Text("备注:");
		textRemark.setFont(Font.font(null, 12d));
		
		// Looked up by this node's dir and path; a remark saved below is stored on this row.
		final SFile sFile = SFileDao.getInstance().findByVidAndPath(dir.getId(), file.getAbsolutePath());
		
		// The path and size rows built above are discarded, because flowPane has not been added to
		// the bar yet.
		if(sFile==null){
			MessageDialog message =  MessageDialog.getInstance();
			String wpath = AppConfig.baseDir+File.separator+"package"+File.separator+"windows";
			
			
			message.showMessage(new ImageIcon(wpath+File.separator+"warning_64px.png"), "数据发生变化，请重新打开该选项卡");
			return;
		}
		
		final TextField remakTxt = new TextField();
		remakTxt.setPromptText("添加文本");
		remakTxt.setText(sFile.getRemark());
		
		final String ext = Files.getFileExtension(file.getAbsolutePath());
		// The remark tip is shown only for video and compressed files that have no remark yet.
		if(StringUtils.isNullOrEmpty(sFile.getRemark()) && (FileUtil.isVideo(ext) || FileUtil.isCompressed(ext))){
			
			// Queued on the shared executor, so the tip waits behind any earlier task. It uses
			// MessageDialog with a Swing ImageIcon rather than a JavaFX node.
			executor.execute(new Runnable() {
				
				@Override
				public void run() {
					MessageDialog message =  MessageDialog.getInstance();
					
					String wpath = AppConfig.baseDir+File.separator+"package"+File.separator+"windows";
					
					message.showMessage(new ImageIcon(wpath+File.separator+FileUtil.tipIconName()), "增加\"备注\"，更有利精确\" 搜索 \"");
				}
			});
			
			 
		}
		
		remakTxt.setPrefColumnCount(15);
		remakTxt.setFont(Font.font("Verdana",FontWeight.BOLD, 12));
		remakTxt.setAlignment(Pos.CENTER_LEFT);
		
		
		final Button saveButton = new Button(" 保存  ");
		
		// The field looks flat until pressed. A press restores the default style and adds the save
		// button, only once per press cycle.
		remakTxt.setOnMousePressed(new EventHandler<MouseEvent>(){

			@Override
			public void handle(MouseEvent event) {
				remakTxt.setStyle(null);
				if(!hbFileRemark.getChildren().contains(saveButton)){
					hbFileRemark.getChildren().add(saveButton);
				}
				
			}
			
		});
		
		
		// Saves the remark to the database on the FX thread, restores the flat look and removes
		// the button. The search index is then updated on a new thread.
		saveButton.setOnAction(new EventHandler<ActionEvent>() {
			
			@Override
			public void handle(ActionEvent handler) {
				
				sFile.setRemark(remakTxt.getText());
				// The database row is updated before the index thread starts, so the index reads
				// the new remark.
				SFileDao.getInstance().update(sFile);
				
				remakTxt.setStyle("-fx-background-color: transparent;");
				
				hbFileRemark.getChildren().remove(saveButton);
				
				
				 // A compressed file in a cartoon or actor dir is indexed under both type 0 and
				 // type 1, so it can be found by picture and by video searches. Another compressed
				 // file uses its dir's vtype. Every other file uses the one-argument update.
				 new Thread(new Task<Object>() {

					@Override
					protected Object call() throws Exception {
						// Example: a compressed file in a vtype 3 dir leads to
						// updateFileIndex(sFile, 0) and then updateFileIndex(sFile, 1).
						if(FileUtil.isCompressed(ext)){
							int vtype = dir.getVtype();
							if(vtype == 2 || vtype ==3){
								LuceneWork.getIntance().updateFileIndex(sFile, 0);
								LuceneWork.getIntance().updateFileIndex(sFile, 1);
							}else{
								LuceneWork.getIntance().updateFileIndex(sFile, vtype);
							}
						}else{
							LuceneWork.getIntance().updateFileIndex(sFile);
						}
						return null;
					}
				}).start();
				
				
			}
		});
		// Starts transparent; the mouse-pressed handler above switches back to the normal look.
		remakTxt.setStyle("-fx-background-color: transparent;");
		remakTxt.setEditable(true);
		
		hbFileRemark.getChildren().addAll(textRemark,remakTxt);
		
		flowPane.getChildren().add(hbFileRemark);
		
		//创建操作按钮
		bottomContain.getChildren().add(flowPane);
		AnchorPane.setLeftAnchor(flowPane, 15d);
		AnchorPane.setTopAnchor(flowPane, 5d);
		
	
		bottomContain.getChildren().add(hbButton);
		AnchorPane.setRightAnchor(hbButton, 15d);
		AnchorPane.setBottomAnchor(hbButton, 10d);
	}
	
	//删除当前选择仓库
	public void deleteCurrentDir(){
		// Read now: removing its tree item or its tab selects another dir, which changes currentDir.
		final Dir deleted = currentDir;
		// Database and cache work runs on the shared executor, while the tree and tab are changed
		// right away on the calling thread.
		executor.execute(new Runnable() {
			
			@Override
			public void run() {
				
				try {
					DirDao.getInstance().delete(deleted.getId().intValue());
					// Strips the deleted dir from every path's list; a list that becomes empty
					// stays in the map with no entries.
					for(String key:SFileDao.dirsByPath.keySet()){
						ArrayList<Dir> dirsList=SFileDao.dirsByPath.get(key);
						for(Dir dir: dirsList){
							if(dir.getId().intValue()==deleted.getId().intValue()){
								// break right after remove keeps the for-each from stepping on the
								// list after it has changed.
								dirsList.remove(dir);
								break;
							}
						}
					}
					
					// Skipped if delete throws: the SQLException is swallowed, and neither the
					// database nor the cache changes.
					SFileDao.getInstance().saveCache();
					
				} catch (SQLException e) {
				}
				
				
			}
		});
		
		//左边栏清除该仓库
		for(TreeItem<Dir> tree:getRootItem().getChildren()){
			// The tree item is found by its vtype group and then by name, so the first dir in the
			// group with the same name is the one removed.
			if(tree.getValue().getVtype().intValue() == currentDir.getVtype().intValue()){
				
				for(TreeItem<Dir> tre:tree.getChildren()){
					if(tre.getValue().getName().equals(currentDir.getName())){
						tree.getChildren().remove(tre);
						break;
					}
				}
			}
		}	
		//中间选项卡移除
		for(Tab tab:centerContain.getTabs()){
			// The tab is matched by id against the dir captured before any removal, then removed
			// with an immediate break.
			if(tab.getId().equals(String.valueOf(deleted.getId()))){
				centerContain.getTabs().remove(tab);
				break;
			}
		}
	}

	/**
	 * Updates the edited dir's tab (tab ids are dir ids), not the selected one: replacing the
	 * dir's tree item may have selected a neighbour's tab. It must be a dir tab, whose
	 * "title" is an HBox and which has a "tag" pane. Only the first title child is replaced, so
	 * the help text stays.
	 */
	@Override
	public void onChanged(Dir oldValue, Dir dir, ArrayList<DirExt> newExts) {
		// Reaches the tab pane through the static instance rather than this.
		MainController mainController = MainController.getInstance();
		if(mainController != null){
			Tab openTab = null;
			for(Tab tab: mainController.getCenterContain().getTabs()){
				if(tab.getId().equals(String.valueOf(dir.getId()))){
					openTab = tab;
					break;
				}
			}
			// Gets the map that createTab made and openDirTab filled.
			HashMap<String,Object> hmap = (HashMap<String,Object>)openTab.getUserData();
			FlowPane flowp =(FlowPane) hmap.get("tag");
			
			// Chips are rebuilt from newExts in the same key:value form that openDirTab uses.
			flowp.getChildren().clear();
			for(DirExt dirext : newExts){
				final HBox hbext = new HBox();
	    		hbext.setId("hbox-custom");
	    		
	    		Text txt1 = new Text(dirext.getKeyname()+":");
	    		txt1.setFont(Font.font(null, 12d));
	    		
	    		Text txt2 = new Text(dirext.getValueshow());
	    		txt2.setFill(Color.CORNFLOWERBLUE);
	    		txt2.setFont(Font.font(null, 12d));
	    		
	    		hbext.getChildren().addAll(txt1,txt2);
				
	    		flowp.getChildren().add(hbext);
			}
			
			Text text = new Text(dir.getName());
			text.setFont(Font.font(null, FontWeight.BOLD, 14));
			
			// Fails with a ClassCastException unless the title is the HBox that openDirTab stores.
			HBox titleBox = (HBox)hmap.get("title");
			titleBox.getChildren().remove(0);
			titleBox.getChildren().add(0, text);
			
			openTab.setText(dir.getName());
			
		}
		
		
		
	}

	
	
 	
}
