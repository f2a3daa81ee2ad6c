/*
 * Runs a Spark HTTP API on port 9090 that gives mobile clients search, paged listing, category,
 * remark-editing and media endpoints, backed by the DAO singletons and the Lucene index. The first
 * getInstance call also creates the static probe thread and a timer, so getInstance must run
 * before start or stop. The probe thread runs a separate file server, and its address, published
 * in ServerConfig, is what /vedio builds links to. /notification pushes rebuild requests into a
 * bounded queue, and RebuildTask drains one per timer tick, using the rebuilding flag so rebuilds
 * never overlap.
 */
package app.core;

import static spark.Spark.get;
import static spark.Spark.port;
import static spark.Spark.post;
import static spark.Spark.threadPool;

import dao.DirDao;
import dao.SFileDao;
import dao.SettingDao;

import com.google.common.io.Files;
import com.google.gson.Gson;
import com.renlato.AppConfig;
import com.renlato.MainController;
import com.renlato.pojo.Classify2Mobile;
import com.renlato.pojo.Content2Mobile;
import com.renlato.pojo.Dir;
import com.renlato.pojo.File2Mobile;
import com.renlato.pojo.SFile;
import com.renlato.pojo.TestServerStatus;
import com.renlato.util.FileUtil;
import com.renlato.util.ImageUtils;
import com.renlato.util.ShellCommands;
import com.renlato.util.lucene.LuceneWork;

import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.imageio.ImageIO;
import javax.imageio.plugins.jpeg.JPEGImageWriteParam;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;

import image.ImageFilter;

import org.apache.log4j.Logger;

import http.HttpServer;

import spark.Spark;

public class MobileServer {

	static Logger log = Logger.getLogger(MobileServer.class);
	
	private static MobileServer instance;
	/**
	 * Only the first call builds the probe thread and timer and schedules the task. Later calls
	 * return the cached instance without touching them.
	 */
	public static MobileServer getInstance() {
		if(instance==null){
			//create probe thread and rebuild timer
			probeThread = new WifiProbeThread();
			timer = new Timer();
			// The first run is after 1000 ms and then every 5000 ms. Each run takes at most one
			// pending request off rebuildQueue.
			timer.scheduleAtFixedRate(new RebuildTask(), 1000, 5 * 1000);
			instance = new MobileServer();
			return instance;
		}else{
			return instance;
		}
	}

	// ~ mobile_wifi ###################################################
	private static WifiProbeThread probeThread = null;
	private static Timer timer = null;
	/**
	 * True only while RebuildTask is between its two set calls. /notification reports this value
	 * to the caller.
	 */
	private static AtomicBoolean rebuilding = new AtomicBoolean(false);
	/**
	 * Capacity 3. offer() in /notification returns false and drops the request once three are
	 * pending, so a burst of notifications turns into at most three rebuilds.
	 */
	private static BlockingQueue<AtomicBoolean> rebuildQueue = new ArrayBlockingQueue<>(3, false);

	public void start() {

		// Spark accepts port and thread pool settings only before the first route is mapped, so
		// both calls come before any get/post.
		port(9090);

		// probeThread is assigned only inside getInstance, so start must be reached through
		// getInstance().
		probeThread.start();

		// At most 8 and at least 2 request threads, with a 5000 ms idle timeout.
		threadPool(8,2,5000);

		//测试服务器状态
		get("/test", "application/json", (request, response) -> {
			Gson gson = new Gson();
			TestServerStatus testServerStatus = new TestServerStatus();
			testServerStatus.setStatus("ok");
			return gson.toJson(testServerStatus, TestServerStatus.class);
		});



		// The body is read by position, not by name. The first pair is the file type and the
		// second is the search text, each taken after its first '='. For example, "t=1&k=a%20b"
		// gives filetype 1 and key "a b".
		post("/search", "application/json", (request, response) -> {
			String reqdata = request.body();
			if(reqdata==null)
				return reqdata;
			String type = reqdata.split("&")[0];
			String key =  reqdata.split("&")[1];

			String filetype = type.substring(type.indexOf("=")+1);
			key = key.substring(key.indexOf("=")+1);

			key= URLDecoder.decode(key,"UTF-8");
			String[] s = {key};
			int filetype2=Integer.parseInt(filetype);

			// The decoded text is passed as a single-element term array together with the numeric
			// type.
			List<SFile> files = LuceneWork.getIntance().queryFile(s,filetype2);

			if (files == null)
				files = new ArrayList<SFile>();
			Content2Mobile content2Mobile = new Content2Mobile();

			// The status field carries today's date as eight digits (year, month, day) rather than
			// a success word.
			content2Mobile.setStatus(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			Gson gson = new Gson();
			content2Mobile.setC1(files);
			// Only this route and /list add the CORS header.
			response.header("Access-Control-Allow-Origin", "*");

			return gson.toJson(content2Mobile, Content2Mobile.class);
		});


		//根据filetype查询文件列表
	post("/list/:filetype", "application/json", (request, response) -> {
			String reqdata = request.body();
			if(reqdata==null)
				return reqdata;
			String page = reqdata.split("&")[0];
			String fid =  reqdata.split("&")[1];
			String filetype = request.params(":filetype");


			page = page.substring(page.indexOf("=")+1);
			fid = fid.substring(fid.indexOf("=")+1);
			filetype =  filetype.substring(filetype.indexOf("=")+1);


			int page2=Integer.parseInt(page);
			int fid2=Integer.parseInt(fid);
			int filetype2 = Integer.parseInt(filetype);
			// Pages are 1-based with 20 rows each. Page 3 gives offset (3-1)*20 = 40, which means
			// rows 41 to 60.
			int p = (page2-1)*20;

			List<SFile> sfiles = SFileDao.getInstance().findByVidAndTypePage(fid2,filetype2,p,20);

			if (sfiles == null)
				sfiles = new ArrayList<SFile>();
			Content2Mobile content2Mobile = new Content2Mobile();

			content2Mobile.setStatus(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			Gson gson = new Gson();
			content2Mobile.setC1(sfiles);
			response.header("Access-Control-Allow-Origin", "*");

			return gson.toJson(content2Mobile, Content2Mobile.class);
		});


		get("/classify", "application/json", (request, response) -> {
			List<Dir> dirs = DirDao.getInstance().findAll();

			if (dirs == null)
				dirs = new ArrayList<Dir>();
			Classify2Mobile classify2Mobile = new Classify2Mobile();
			classify2Mobile.setStatus(new SimpleDateFormat("yyyyMMdd").format(new Date()));

			// Directories whose name is in AppConfig.sectionTitleList are skipped. The rest are
			// bucketed by vtype 0, 1, 2, 3 into c1 to c4, and any other vtype is left out.
			for (Dir d : dirs) {
				if (AppConfig.sectionTitleList.contains(d.getName())) {
					continue;
				}
				if (d.getVtype() == 0) {
					classify2Mobile.getC1().add(d);
				} else if (d.getVtype() == 1) {
					classify2Mobile.getC2().add(d);
				} else if (d.getVtype() == 2) {
					classify2Mobile.getC3().add(d);
				} else if (d.getVtype() == 3) {
					classify2Mobile.getC4().add(d);
				}
			}

			Gson gson = new Gson();
			return gson.toJson(classify2Mobile, Classify2Mobile.class);
		});

		
		get("/remark", (request,response)->{
			log.debug("remark ....");
			String remark = request.queryParams("remark");
			String fileId = request.queryParams("fileId");
			// The remark is saved only when both parameters are present and the remark is
			// non-empty. Otherwise nothing changes, yet the reply is still "ok".
			if(remark!=null&&fileId!=null){
				if(!remark.isEmpty()){
					final SFile file = SFileDao.getInstance().findById(Integer.valueOf(fileId));
					file.setRemark(remark);
					SFileDao.getInstance().update(file);
					 // The database update above is synchronous, while the Lucene update runs on
					 // MainController's executor. An IOException there is swallowed, so the
					 // response never waits on or reports index failures.
					 MainController.executor.execute(new Runnable() {
						
						@Override
						public void run() {
							try {
								LuceneWork.getIntance().updateFileIndex(file);
							} catch (IOException e) {
								// 索引更新失败时忽略
							}
							
						}
					});
				}
			}
			Gson gson = new Gson();
			TestServerStatus testServerStatus = new TestServerStatus();
			testServerStatus.setStatus("ok");
			return gson.toJson(testServerStatus, TestServerStatus.class);
		});
		
		get("/vedio/:fileId", (request, response) -> {
			Integer id = Integer.valueOf(request.params(":fileId"));
			SFile file = SFileDao.getInstance().findById(id);
			
			File2Mobile file2Mobile = new File2Mobile();
			file2Mobile.setStatus(new SimpleDateFormat("yyyyMMdd").format(new Date()));
			// The link points at the probe thread's file server. Its "/smb=" prefix is exactly
			// what WifiProbeThread.onRequest checks and then strips (five characters). The whole
			// URL, including the scheme, is URL-encoded, so the client must decode it before use.
			file2Mobile.setPath(URLEncoder.encode("http://"+ServerConfig.serverIp+":"+ServerConfig.serverPort+"/smb="+file.getFpath(),"utf-8"));
			Gson gson = new Gson();
			return gson.toJson(file2Mobile, File2Mobile.class);
		});
		
		get("/thumbnail/:fileId", (request, response) -> {
			String thumbDir = AppConfig.baseDir + File.separator + "res" + File.separator + "thumbs";
			String defaultThumb = AppConfig.baseDir +File.separator +  "package"+File.separator + "windows";
			Integer id = Integer.valueOf(request.params(":fileId"));
			SFile file = SFileDao.getInstance().findById(id);
			File f = new File(file.getFpath());
			// Thumbnails sit in a subfolder named by the absolute hashCode of the file's parent
			// directory, plus the base name with ".jpg". For example, "/m/a/clip.mp4" maps to
			// thumbs/<|hash of /m/a|>/clip.jpg.
			String thumbPath = thumbDir + File.separator + Math.abs(f.getParentFile().hashCode()) + File.separator + Files.getNameWithoutExtension(file.getFpath()) + ".jpg";
			byte[] content = null;
			try {
				 // Only FileNotFoundException switches to load_err_200.png. Other IO errors
				 // propagate out of the route.
				 content = Files.toByteArray(new File(thumbPath));
			} catch (FileNotFoundException e) {
				content = Files.toByteArray(new File(defaultThumb + File.separator + "load_err_200.png"));
			} 
			
			 HttpServletResponse raw = response.raw();
				
		        if(content!=null){
		        	// The bytes go straight to the servlet stream, bypassing Spark's body
		        	// handling.
		        	raw.getOutputStream().write(content);
		 	        raw.getOutputStream().flush();
		 	        raw.getOutputStream().close();
		        }
		       
		        
		        return request.raw();
		});
		
		get("/pic/:fileId", (request, response) -> {
			Integer id = Integer.valueOf(request.params(":fileId"));
			String defaultThumb = AppConfig.baseDir +File.separator +  "package"+File.separator + "windows";
			SFile file = SFileDao.getInstance().findById(id);
			
			byte[] content = null;
			File f = new File(file.getFpath());
			
			try {
				content = Files.toByteArray(f);
			} catch (FileNotFoundException e) {
				content = Files.toByteArray(new File(defaultThumb + File.separator + "load_err_200.png"));
			}
			
			// 大图缩放到 900x700 以内再输出
			if(content.length>800*1024)
			{
				// The image is decoded again from the file path through AWT, not from the content
				// bytes already read.
				BufferedImage image = ImageUtils.toBufferedImage(Toolkit.getDefaultToolkit().getImage(file.getFpath()));
				// result[0] and result[1] are used as the target width and height for ImageFilter.
				double[] result = FileUtil.scaleToFit(image.getWidth(), image.getHeight(), 900, 700);
				
				
				ImageFilter filter = new ImageFilter((int)result[0],(int)result[1]);
				BufferedImage scaledImage = filter.filter(image, null);
				
				
				// The 20 KiB initial capacity is only a starting size, and the stream grows as the
				// JPEG is written.
				ByteArrayOutputStream baos = new ByteArrayOutputStream(20*1024);
				ImageIO.write(scaledImage, "jpg", baos);
				content = baos.toByteArray();
				image.flush();
				baos.flush();
				baos.close ();
			}
			HttpServletResponse raw = response.raw();
			// The length is set from the final byte array, so it matches whichever of the
			// original, fallback or rescaled image is sent.
			raw.setContentLengthLong(content.length);
		    raw.setBufferSize(30*1024);
			raw.getOutputStream().write(content);
			raw.getOutputStream().flush();
			raw.flushBuffer();
			raw.getOutputStream().close();
		
			return "";
		});
		
	
		get("/vedioshow/:fileId",(request,response)->{
			log.info("vedioshow");
			Integer id = Integer.valueOf(request.params(":fileId"));
			SFile file = SFileDao.getInstance().findById(id);
			File videoFile = new File(file.getFpath());
			response.raw().setContentType("video/*");
			response.type("video/*");
			
			// Content-Length is the file size on disk. The whole file is then copied in one pass
			// through Guava Files.copy.
			response.raw().setContentLengthLong(videoFile.length());
			ServletOutputStream out = response.raw().getOutputStream();
			Files.copy(videoFile, out);
			out.flush();
			out.close();
			 
			return request.raw();
		});
		
		get("/notification",(request,response)->{
			log.info("notification....");
				// Requests beyond the queue's three slots are silently dropped.
				rebuildQueue.offer(new AtomicBoolean(true)); //设置缓存失效....
			// The rebuild runs on the next timer tick, up to 5 s later. The value returned here
			// reflects only the state at the time of the call.
			return rebuilding.get();
		});
		
	}

	/**
	 * Shuts down in this order: Spark, the timer, the probe thread's discovery server, the thread
	 * itself, and finally any processes holding the file server's port. This relies on getInstance
	 * having set timer and probeThread.
	 */
	public void stop() {
		Spark.stop();
		timer.cancel();
		
		HttpServer discovery = probeThread.getDiscovery();
		discovery.stop();
		discovery.close();
		discovery.clear();
		
		probeThread.interrupt();
		
		//关闭端口进程信息......
		List<String> pids = ShellCommands.listPortPids(ServerConfig.serverPort);
		for (String pid : pids)
		{
			ShellCommands.killProcess(pid);
		}
	}

	public static void main(String[] args) throws UnsupportedEncodingException {
		// Set before getInstance so it is in place before any socket is created.
		System.setProperty("java.net.preferIPv6Addresses", "true");
		getInstance().start();
	}
	
	/**
	 * Accepts any quality from 0.0 to 1.0 inclusive and writes it straight into
	 * compressionQuality, skipping the superclass setter's own checks.
	 */
	class JpegQualityParam extends JPEGImageWriteParam{
	    public JpegQualityParam() {
	        super(Locale.getDefault());
	    }
	    
	    @Override
	    public void setCompressionQuality(float quality) {
	        if (quality < 0.0F || quality > 1.0F) {
	            throw new IllegalArgumentException("Quality out-of-bounds!");
	        }
	        this.compressionQuality = quality;
	    }
	}
	
	
	static class RebuildTask extends TimerTask{

		@Override
		public void run() {
			// poll() does not block. With no pending request, this tick does nothing.
			AtomicBoolean status = rebuildQueue.poll();
			if(status!=null&&!rebuilding.get()){
				rebuilding.set(true);
				AppConfig.getInstance().setBusy(true);
				try {
					log.info("rebuild Lucene... and cache");
					SFileDao.getInstance().reset();
					LuceneWork.getIntance().createIndex();
					// DATA_REDO is reset to "0" only when both the cache reset and the index build
					// finish without one of the caught exceptions.
					SettingDao.getInstance().update("DATA_REDO","0");
				} catch (IOException | SQLException | InterruptedException e) {
					// 重建失败时记录，等待下一次通知
					log.error("rebuild failed", e);
				}
				// These calls sit after the catch, so the busy flags are cleared after a success
				// or after one of the caught exceptions.
				AppConfig.getInstance().setBusy(false);
				rebuilding.set(false);
				
			}
		}
		
	}

}
