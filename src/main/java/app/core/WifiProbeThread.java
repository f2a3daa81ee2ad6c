/*
 * Runs a small HTTP file server on its own thread that streams only files already recorded in
 * SFileDao. run() binds from port 2222 upward, registers this object as the request handler and
 * publishes the bound address into ServerConfig, where MobileServer's /vedio links and stop() read
 * it. onRequest accepts URIs starting with /smb and percent-decodes them. It serves the file named
 * after the first five characters only if a record has that path; every other case ends in
 * sendError.
 */
package app.core;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;
import java.util.List;

import org.apache.log4j.Logger;

import com.renlato.pojo.SFile;

import dao.SFileDao;

import http.HttpSession;
import http.SessionHandler;
import http.HttpResponse;
import http.HttpServer;

public class WifiProbeThread extends Thread implements SessionHandler {

	private static Logger LOG = Logger.getLogger(WifiProbeThread.class);
	public static final String SMB_PREFIX = "/smb";

	private HttpServer discovery = new HttpServer();
	private int port = 2222;
	private String host = null;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public HttpServer getDiscovery() {
		return discovery;
	}

	public void setDiscovery(HttpServer discovery) {
		this.discovery = discovery;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	@Override
	public void run() {
		super.run();

		int i = 0, p = getPort();
		HttpServer server = getDiscovery();

		// 端口被占用时依次尝试下一个端口，最多 100 次
		while (!server.tryBind(p)) {
			if (100 < (++i)) {
				return;
			}
			setPort(p + 1);
			p = getPort();
		}

		server.setHandler(this);
		server.start();
		// Address 0 of the bound server becomes the host and port used in the links MobileServer
		// hands out.
		ServerConfig.serverIp = server.getAddress(0).getHost();
		ServerConfig.serverPort = server.getAddress(0).getPort();
		LOG.warn("[ mobile wifi ] ->ip:" + ServerConfig.serverIp + " | port:" + ServerConfig.serverPort);
	}

	@Override
	public void onRequest(HttpSession session) {

		String uri = session.getUri();
		if (!uri.startsWith(SMB_PREFIX)) {
			session.sendError();
			return;
		}
		try {
			// 解码路径
			uri = URLDecoder.decode(uri, "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		// 只发送已录入的文件，其它本机路径一律拒绝
		List<SFile> filed = SFileDao.getInstance().findByPath(uri.substring(5));
		if (filed == null || filed.isEmpty()) {
			session.sendError();
			return;
		}
		try {
			File file = new File(uri.substring(5));
			long len = file.length();
			String mime = ServerConfig.mimeTypeOf(uri.substring(5));
			InputStream inputStream = new BufferedInputStream(new FileInputStream(file));

			// Empty or missing files have length 0 and are refused with an error after the stream
			// is closed.
			if (len <= 0 || mime.length() <= 0 || inputStream == null) {
				LOG.error("contentLen<0");
				inputStream.close();
				session.sendError();
				return;
			}

			HttpResponse res = new HttpResponse();
			res.setMimeType(mime);
			res.setStatus(200);
			res.setContentLength(len);
			res.setInputStream(inputStream);
			try {
				session.send(res);
			} finally {
				inputStream.close();
			}
		} catch (MalformedURLException e) {
			LOG.error(e.getMessage());
			session.sendError();
		} catch (IOException e) {
			LOG.error(e.getMessage());
			session.sendError();
		}

	}

}
