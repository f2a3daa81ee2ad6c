/*
 * Fetches a JSON description of picture cards, banner ads and side ads, caches it and the images
 * it names under the reference directory, and lays them out in a FlowPane. showAds puts a welcome
 * image in the pane first. Given a PicJson, usually from fetchAdJson, it then starts three
 * independent downloads, one per list in the JSON. Each download runs only the missing images on
 * its own single-thread executor, counts finished tasks and flips a BooleanProperty when the count
 * reaches the total. A one-shot listener on that flag stops the executor and schedules the
 * matching render on the FX thread, which removes the welcome image and adds cards whose links
 * open the browser and report the click.
 */
package app.ad;

import com.renlato.pojo.PicJson;
import com.renlato.pojo.PicJson.AdvObject;
import com.renlato.pojo.PicJson.PicObject;
import com.renlato.util.FileUtil;
import com.squareup.okhttp.FormEncodingBuilder;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import api.ApiClient;
import api.SampleJsonDemo;

import java.awt.Desktop;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.DoubleProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;

import org.apache.log4j.Logger;
import org.h2.util.StringUtils;

import com.renlato.AppConfig;

public class AdManager {

	Logger log = org.apache.log4j.Logger.getLogger(getClass());

	/**
	 * Used by every click handler to open the ad's link in the system browser.
	 */
	private Desktop desktop = java.awt.Desktop.getDesktop();

	/**
	 * One completion flag per section; each download method resets its flag to false and a
	 * listener reacts to the next change to true.
	 */
	private BooleanProperty picsLoaded    = new SimpleBooleanProperty(false);
	private BooleanProperty advLoaded     = new SimpleBooleanProperty(false);
	private BooleanProperty sideAdsLoaded = new SimpleBooleanProperty(false);

	/**
	 * Finished-task counters, incremented from the executor threads, so they are atomic; a task
	 * that fails still counts.
	 */
	private AtomicInteger downloadedPics    = new AtomicInteger(0);
	private AtomicInteger downloadedAdv     = new AtomicInteger(0);
	private AtomicInteger downloadedSideAdv = new AtomicInteger(0);

	private String imageDir = AppConfig.baseDir + File.separator + "res" + File.separator + "reference";

	/**
	 * The cached JSON file sits inside imageDir, so emptying imageDir in fetchAdJson also deletes
	 * it.
	 */
	private String jsonPath = AppConfig.baseDir + File.separator + "res" + File.separator + "reference"+ File.separator + "json";

	/**
	 * Eagerly created single shared instance; the flags and counters above are therefore shared by
	 * all callers.
	 */
	private static AdManager instance = new AdManager();
	
	public static final AdManager getInstance(){
		return instance;
	}

	/**
	 * Returns the cached JSON when it is fresh enough, otherwise asks the server. Returns null
	 * when the server refuses, answers "no" or a non-numeric status, or when no "status" text is
	 * found. On an IOException it falls back to the cached copy if one exists.
	 */
	public PicJson fetchAdJson(){

		if (new File(jsonPath).exists()) {
			PicJson localJson = SampleJsonDemo.parsePicJson(FileUtil.readFile(jsonPath));
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");

			final Calendar cal = Calendar.getInstance();
			cal.setTime(new Date());
			String strDateNow = sdf.format(cal.getTime());
			
			// Both the clock and the cached status are read as a yyyyMMddHH stamp: characters 6–8
			// are the day of month, 8 onward the hour, and 0–8 the whole date.
			String strDayNow = strDateNow.substring(6, 8);
			String strHourNow = strDateNow.substring(8);
			String strAllDayDate=strDateNow.substring(0, 8);
			
			String status = localJson.getStatus();
			String day = status.substring(6, 8);
			String hour= status.substring(8);
			String allDayDate=status.substring(0, 8);
			
			// Dates are compared in days. A difference above 3 empties the image directory and
			// falls through to a fresh download.
			int daysDiff =(int) ChronoUnit.DAYS.between(LocalDate.parse(allDayDate, DateTimeFormatter.BASIC_ISO_DATE), LocalDate.parse(strAllDayDate, DateTimeFormatter.BASIC_ISO_DATE));
			// More than three days old: every file in imageDir is deleted, including the cached
			// JSON, and control falls through to a fresh download.
			if(daysDiff>3){
				File dir =  new File(imageDir);
				for(String s : dir.list()){
					File file = new File(imageDir +File.separator+ s);
					file.delete();
				}
			}else{
				// Within three days, the cache is reused only on the same day of month and at most
				// four hours later. For example, stored hour 09 and current hour 13 give 4, so the
				// cache is returned; at hour 14 the difference is 5 and the server is asked again.
				if(day.equals(strDayNow)){
					if(Integer.parseInt(strHourNow)-Integer.parseInt(hour)<=4){
						return localJson;
					}
				}
			}
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
			// The token is the current hour stamp plus the key from FileUtil. It goes raw in the
			// form body, and its FileUtil.encryptToken result goes in the "token" header.
			String token = sdf.format(new Date())+FileUtil.getTokenKey();
			String tokenSign = FileUtil.encryptToken(token);
			RequestBody body = new FormEncodingBuilder() .add("token", token).build();
			Request request = new Request.Builder().url(AppConfig.getInstance().getServerAddress() + "/h4/ad/json").addHeader("token", tokenSign).post(body ).build();
			Response response = ApiClient.getInstance().execute(request);
			if (!response.isSuccessful()) {
				// The body is closed before returning so the failed response does not hold its
				// connection.
				response.body().close();
				return null;
			}else{
				String responseJSON = response.body().string();
				log.info("responseJSON>>"+responseJSON);
				// Only a reply containing "status" after its first character is parsed; otherwise
				// the method reaches the final return null.
				if(responseJSON.indexOf("status")>0){
					PicJson newJson = SampleJsonDemo.parsePicJson(responseJSON);
					String status = newJson.getStatus();
					if(status.equals("no")||!StringUtils.isNumber(status)){
						return null;
					}
					File dir =  new File(imageDir);
					File jsonPathNew =new File(jsonPath);
					// The reply is written to disk when the directory or the file is new, or when
					// its status differs from the stored one. An unchanged status leaves the file
					// as it is.
					if(!dir.exists()){
						dir.mkdirs();
						jsonPathNew.createNewFile();
						FileUtil.writeFile(responseJSON, jsonPathNew);
					}else{
						if(!jsonPathNew.exists()){
							jsonPathNew.createNewFile();
							FileUtil.writeFile(responseJSON, jsonPathNew);
						}else{
							String statusOld = SampleJsonDemo.parsePicJson(FileUtil.readFile(jsonPath)).getStatus();
							if(!statusOld.equalsIgnoreCase(newJson.getStatus())){
								FileUtil.writeFile(responseJSON, jsonPathNew);
							}
						}
					}
					return newJson;
				}
			}
		} catch (IOException e) {
			// Network failure: the last cached JSON, if any, is served even when it is stale.
			if(new File(jsonPath).exists()){
				return SampleJsonDemo.parsePicJson(FileUtil.readFile(jsonPath));
			}
			return null;
		}
		return null;
	}


	/**
	 * Ensures every big and small picture of the first list exists locally, then renders the
	 * picture cards once.
	 */
	private void downloadPicImages(final FlowPane pane, final PicJson json) {
		ArrayList<PicObject> responses = json.getResponse1();
		// An empty list returns without setting the flag, so no cards are drawn and the welcome
		// image is not removed by this section.
		if (responses.size() == 0) {
			return;
		}
		final ExecutorService executor = Executors.newSingleThreadExecutor(); 
		// 每次调用重新计数
		downloadedPics.set(0);
		// The flag is reset before the listener is added; otherwise resetting from true would fire
		// the new listener at once.
		picsLoaded.set(false);
		// The flag is set from the worker thread, or below when nothing is to download. This
		// listener therefore stops the executor and hands rendering to the FX thread with runLater.
		picsLoaded.addListener(new ChangeListener(){
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				observable.removeListener(this);
				executor.shutdownNow();
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						showPicCards(pane, json);
					}});
			}
		});
		// Each pending download is stored as "url@@fileName" and split back on "@@" when its task
		// is queued. Big images are named code_big.jpg and small ones code_i_small.jpg, with i
		// their index.
		final ArrayList<String> downloads = new ArrayList<String>();
		for (final PicObject response : responses) {
			String code = response.getPicInfo().getCode();
			if (!new File(imageDir + File.separator + code + "_big.jpg").exists()) {
				downloads.add(response.getPicbig() + "@@" + code + "_big.jpg");
			}
			for(int i = 0; i < response.getPicsmall().length; i++){
				if(!new File(imageDir + File.separator + code + "_" + i +"_small.jpg").exists()){
					downloads.add(response.getPicsmall()[i] + "@@" + code + "_" + i +"_small.jpg");
				}
			}
		}
		// With every file already on disk no task runs, so the flag is set here: the listener
		// stops the executor, removes itself and draws the cards.
		if (downloads.size() == 0) {
			picsLoaded.set(true);
			return;
		}
		for (final String download : downloads) {
			final String url = download.split("@@")[0];
			final String fileName = download.split("@@")[1];
			executor.execute(new Runnable(){
				@Override
				public void run() {
					try {
						// The file is checked again, since another run over the same directory may
						// have fetched it after the list was built.
						if (!new File(imageDir + File.separator + fileName).exists()) {
							downloadFile(url, fileName, imageDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						// The counter rises in finally so that failed downloads still count. With
						// 3 pending files the flag flips after the third task ends, whatever its
						// outcome; a missing image then just stays absent from its card.
						downloadedPics.incrementAndGet();
						if (downloadedPics.get() == downloads.size()) {
							picsLoaded.set(true);
						}
					}
				}});
		}
	}


	/**
	 * Same flow as downloadPicImages for the second list. Each banner image is cached as
	 * code_adv.jpg, and showAdvBanners renders them.
	 */
	private void downloadAdvImages(final FlowPane pane, final PicJson json) {

		ArrayList<AdvObject> responses = json.getResponse2();
		if (responses.size() == 0) {
			return;
		}
		
		final ExecutorService executor = Executors.newSingleThreadExecutor(); 
		// 每次调用重新计数
		downloadedAdv.set(0);
		advLoaded.set(false);
		advLoaded.addListener(new ChangeListener() {

			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				observable.removeListener(this);
				executor.shutdownNow();
				Platform.runLater(new Runnable(){
                   @Override
					public void run() {
						showAdvBanners(pane, json);
					}});
			}
		});

		final ArrayList<String> downloads = new ArrayList<String>();
		for (AdvObject response : responses) {
			String code = response.getCode();
			if (!new File(imageDir + File.separator + code + "_adv.jpg").exists()) {
				downloads.add(response.getAdvpic() + "@@" + code + "_adv.jpg");
			}
		}

		if (downloads.size() == 0) {
			advLoaded.set(true);
			return;
		}

		for (final String download : downloads) {
			final String url = download.split("@@")[0];
			final String fileName = download.split("@@")[1];
			executor.execute(new Runnable(){
				@Override
				public void run() {
					try {
						if (!new File(imageDir + File.separator + fileName).exists()) {
							downloadFile(url, fileName, imageDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						downloadedAdv.incrementAndGet();
						if (downloadedAdv.get() == downloads.size()) {
							advLoaded.set(true);
						}
					}
				}});
		}
	}


	/**
	 * Same flow for the third list. It uses the same code_adv.jpg naming as the banners, so a code
	 * present in both lists shares one cached file.
	 */
	private void downloadSideAdvImages(final FlowPane pane, final PicJson json) {
		ArrayList<AdvObject> responses = json.getResponse3();
		if (responses.size() == 0) {
			return;
		}
		final ExecutorService executor = Executors.newSingleThreadExecutor(); 
		// 每次调用重新计数
		downloadedSideAdv.set(0);
		sideAdsLoaded.set(false);
		sideAdsLoaded.addListener(new ChangeListener(){
			@Override
			public void changed(ObservableValue observable, Object oldValue, Object newValue) {
				observable.removeListener(this);
				executor.shutdownNow();
				Platform.runLater(new Runnable(){
					@Override
					public void run() {
						showSideAdvCards(pane, json);
					}});
			}
		});

		final ArrayList<String> downloads = new ArrayList<String>();
		for (AdvObject response : responses) {
			String code = response.getCode();
			if (!new File(imageDir + File.separator + code + "_adv.jpg").exists()) {
				downloads.add(response.getAdvpic() + "@@" + code + "_adv.jpg");
			}
		}

		if (downloads.size() == 0) {
			sideAdsLoaded.set(true);
			return;
		}

		for (final String download : downloads) {
			final String url = download.split("@@")[0];
			final String fileName = download.split("@@")[1];
			executor.execute(new Runnable(){
				@Override
				public void run() {
					try {
						if (!new File(imageDir + File.separator + fileName).exists()) {
							downloadFile(url, fileName, imageDir);
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						downloadedSideAdv.incrementAndGet();
						if (downloadedSideAdv.get() == downloads.size()) {
							sideAdsLoaded.set(true);
						}
					}
				}});
		}
	}

	/**
	 * Streams a URL into saveDir/fileName. The resolved target must stay inside saveDir, connect
	 * and each read time out after 8 s, and an interrupted write deletes the partial file before
	 * rethrowing.
	 */
	public void downloadFile(String remoteFilePath, String fileName, String saveDir) throws Exception {
		File file = new File(saveDir);
		String basePath = new File(file.getPath() + File.separator).getCanonicalPath();
		String targetPath = new File(file.getPath() + File.separator + fileName).getCanonicalPath();
		// The trailing separator keeps a sibling directory from passing the prefix test; for
		// example, a target under reference2 must not match the base reference.
		if (!basePath.endsWith(File.separator)) {
			basePath = basePath + File.separator;
		}
		// A name such as "../x.jpg" resolves to the parent of saveDir, fails startsWith and is
		// rejected before any connection is made.
		if (!targetPath.startsWith(basePath)) {
			throw new IOException("Invalid file name: " + fileName);
		}
		URL url = new URL(remoteFilePath);
		URLConnection conn = url.openConnection();
		// Connecting and each read time out after 8 s, so a stalled server cannot hold the worker.
		conn.setConnectTimeout(8000);
		conn.setReadTimeout(8000);
		InputStream inputStream = conn.getInputStream();
		// Copies in 5 KiB chunks until read returns -1.
		byte[] getData = new byte[1024 * 5];
		int len = 0;
		if (!file.exists()) {
			file.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file.getPath() + File.separator + fileName);
			while ((len = inputStream.read(getData)) != -1) {
				out.write(getData, 0, len);
			}
		} catch (IOException e) {
			// 下载中断时删除不完整的文件，下次重新下载
			if (out != null) out.close();
			// Removing the partial file makes the existence checks in the download methods fetch
			// it again next time.
			new File(file.getPath() + File.separator + fileName).delete();
			throw e;
		} finally {
			if (out != null) out.close();
			inputStream.close();
		}
	}

	/**
	 * Shows the welcome image, then starts the three section downloads; each section replaces the
	 * welcome image when its own images are ready.
	 */
	public void showAds(final FlowPane pane, final PicJson json) {
		
		//先显示欢迎壁纸
		final DoubleProperty defaultPicWidth   = new SimpleDoubleProperty(AppConfig.screenBounds.getWidth() - 200 - 10 - 30);
		// The welcome image fills the screen less fixed margins: 240 px off each side, so a
		// 1920×1080 screen gives 1680×840.
		final DoubleProperty defaultPicHeight  = new SimpleDoubleProperty(AppConfig.screenBounds.getHeight() - 190 - 20 - 30);
		
		ImageView iv = new ImageView();
		iv.setFitWidth(defaultPicWidth.get());
		iv.setFitHeight(defaultPicHeight.get());
		iv.setImage(new Image(getClass().getResourceAsStream("/com/renlato/img/welcome.jpg")));
		iv.setId("welcome");
		pane.getChildren().add(iv);
		
		// With no JSON the pane keeps only the welcome image.
		if(json == null){
			return;
		}
		//显示欢迎壁纸以后就开始下载图片 
		downloadPicImages(pane, json);
		downloadAdvImages(pane, json);
		downloadSideAdvImages(pane, json);
	}

	/**
	 * Removes the first node whose id is "welcome"; all three render methods call it, and only the
	 * first finds the image.
	 */
	private void removeWelcome(FlowPane pane) {
		for(Iterator<Node> itNode = pane.getChildren().iterator();itNode.hasNext();){
			Node node = itNode.next();
			String id = node.getId();
			if("welcome".equals(id)){
				pane.getChildren().remove(node);
				// Stopping right after removing through the list, not the iterator, keeps the
				// iterator from being advanced after the change.
				break;
			}
		}
	}

	/**
	 * Adds one card per entry of the first list: big image, row of small images, the person's name
	 * and details, price and remaining stock, and a shop link.
	 */
	private void showPicCards(final FlowPane pane, final PicJson picJson) {

		if (picJson == null) {
			return;
		}
		removeWelcome(pane);

		for (final PicObject response : picJson.getResponse1()) {
			
			String code = response.getPicInfo().getCode();

			final VBox vbox = new VBox();
			vbox.setPadding(new Insets(10, 10, 10, 10));
			vbox.setStyle("-fx-background-color:white; -fx-border-color: #E0EEEE;");
			vbox.setPrefSize(300, 550);
			vbox.setSpacing(5);

			ImageView iv1 = new ImageView();
			iv1.setFitWidth(281);
			iv1.setFitHeight(422);
			// Images are read from the cache by file URL, so they rely on the download step having
			// saved them under the same names.
			iv1.setImage(new Image("file:" + imageDir + File.separator + code + "_big.jpg"));
			vbox.getChildren().add(iv1);

			HBox hboxButtom = new HBox();
			for(int i = 0;i<response.getPicsmall().length;i++){
				hboxButtom.setSpacing(5);
				ImageView iv = new ImageView();
				iv.setFitWidth(90);
				iv.setFitHeight(108);
				iv.setImage(new Image("file:" + imageDir + File.separator + code + "_" + i +"_small.jpg"));
				hboxButtom.getChildren().add(iv);
			}

			vbox.getChildren().add(hboxButtom);

			HBox hboxInfo = new HBox();
			hboxInfo.setPadding(new Insets(0, 0, 0, 10));
			hboxInfo.setSpacing(10);

			VBox vboxInfo = new VBox();
			vboxInfo.setSpacing(5);
			Text line1 = new Text(response.getPeopleInfo().getName());
			line1.setFont(Font.font("宋体", FontWeight.BOLD, 14));
			Text line2 = new Text("出生: " + response.getPeopleInfo().getAge() + "  家乡: " + response.getPeopleInfo().getCity() + "  身高:  " + response.getPeopleInfo().getHeight()+ "cm");
			line2.setFont(Font.font("宋体", FontWeight.BOLD, 12));
			Text line3 = new Text("价格:" + response.getPicInfo().getMoney()+ "RMB  剩余:" + response.getPicInfo().getRest() + "件");
			line3.setFont(Font.font("宋体", FontWeight.BOLD, 12));
			vboxInfo.getChildren().addAll(line1, line2, line3);

			Hyperlink hyperlink = new Hyperlink("");
			ImageView iv2 = new ImageView(new Image("/com/renlato/img/taobao_48px.png"));
			hyperlink.setGraphic(iv2);
			hyperlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					try {
						desktop.browse(new URI(response.getBuyHref()));
					} catch (IOException | URISyntaxException e) {
					}finally{
						// In finally, so the click is reported even when the browser cannot open
						// or the URL is malformed.
						reportAdClick(code);
					}
				}});

			hyperlink.setAlignment(Pos.TOP_RIGHT);
			hboxInfo.getChildren().addAll(vboxInfo, hyperlink);

			vbox.getChildren().addAll(hboxInfo);

			pane.getChildren().add(vbox);
		}
	}

	/**
	 * Adds one column of clickable banner images, 237×95 each, for the second list.
	 */
	private void showAdvBanners(FlowPane pane, final PicJson picJson) {
		if (picJson == null) {
			return;
		}
		
		removeWelcome(pane);
		
		final VBox vbox = new VBox();
		vbox.setPadding(new Insets(5, 5, 5, 5));
		vbox.setStyle("-fx-background-color:white; -fx-border-color: #E0EEEE;");
		vbox.setPrefSize(250, 550);
		vbox.setSpacing(1);

		for (final AdvObject response : picJson.getResponse2()) {
			String code = response.getCode();
			ImageView iv = new ImageView(new Image("file:" + imageDir + File.separator + code + "_adv.jpg"));
			iv.setFitWidth(237);
			iv.setFitHeight(95);

			Hyperlink hyperlink = new Hyperlink("");
			hyperlink.setGraphic(iv);
			vbox.getChildren().add(hyperlink);
			hyperlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					try {
						desktop.browse(new URI(response.getAdvhref()));
					} catch (IOException | URISyntaxException e) {
					}finally{
						reportAdClick(code);
					}
				}
			});
		}
		pane.getChildren().add(vbox);
	}

	/**
	 * Adds one column of side-ad cards for the third list: a 125×125 image link, a wrapped
	 * description link and a red price line.
	 */
	private void showSideAdvCards(FlowPane pane, final PicJson picJson) {
		if (picJson == null) {
			return;
		}
		
		removeWelcome(pane);
		
		final VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 10, 10, 10));
		vbox.setStyle("-fx-background-color:white; -fx-border-color: #E0EEEE;");
		vbox.setPrefSize(150, 550);
		vbox.setSpacing(5);
		
		for (final AdvObject response : picJson.getResponse3()) {
			String code = response.getCode();
			VBox vbox2 = new VBox();
			vbox2.setStyle("-fx-background-color:white; -fx-border-color: #c4c4c4;");
			vbox2.setSpacing(2);
			ImageView iv = new ImageView(new Image("file:" + imageDir + File.separator + code + "_adv.jpg"));
			iv.setFitWidth(125);
			iv.setFitHeight(125);
			Hyperlink hyperlink = new Hyperlink("");
			hyperlink.setGraphic(iv);
			hyperlink.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					try {
						desktop.browse(new URI(response.getAdvhref()));
					} catch (IOException | URISyntaxException e) {
					}finally{
						reportAdClick(code);
					}
				}
			});
			Label lbl = new Label(response.getAdvdescp());
			lbl.setWrapText(true);
			Hyperlink hyperlink2 = new Hyperlink("");
			hyperlink2.setWrapText(true);
			hyperlink2.setGraphic(lbl);
			// The description link opens the same address and reports the same code as the image
			// link above.
			hyperlink2.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent arg0) {
					try {
						desktop.browse(new URI(response.getAdvhref()));
					} catch (IOException | URISyntaxException e) {
					}finally{
						reportAdClick(code);
					}
				}
			});
			Text priLine = new Text(response.getAdvpri());
			priLine.setFont(Font.font("宋体", FontWeight.BOLD, 16));
			priLine.setFill(Color.RED);
			vbox2.getChildren().addAll(hyperlink, hyperlink2, priLine);
			vbox.getChildren().add(vbox2);

		}
		pane.getChildren().add(vbox);

	}

	/**
	 * Reports a clicked ad code and the current user name to the server. It uses the same
	 * hour-stamped token as fetchAdJson, and the request is queued through enqueueQuietly without
	 * its result being read.
	 */
	public static void reportAdClick(String code){
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
		String token = sdf.format(new Date())+FileUtil.getTokenKey();
		String tokenSign = FileUtil.encryptToken(token);
		// Without a signature nothing is sent.
		if(tokenSign == null) {
			return;
		}
		RequestBody body = new FormEncodingBuilder() .add("token", token).add("code",code).add("pc", AppConfig.currentName).build();
		Request request = new Request.Builder() .url(AppConfig.getInstance().getServerAddress() + "/h4/ad/advite").addHeader("token", tokenSign).post(body).build();
		ApiClient.getInstance().enqueueQuietly(request);
	}

}
