/*
 * Wraps the JDK's com.sun.net.httpserver server. tryBind creates it on a port; setHandler and
 * start then route every path through one SessionHandler on a cached thread pool. stop, close and
 * clear tear it down. start and getAddress use the server that tryBind created, and the handler is
 * read at request time.
 */
package http;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 局域网文件服务器：把每个请求交给 SessionHandler
 */
public class HttpServer {

	private com.sun.net.httpserver.HttpServer server;
	private SessionHandler handler;
	private ExecutorService executor;

	/**
	 * 端口被占用时返回 false
	 */
	public boolean tryBind(int port) {
		try {
			// Binds on every interface; backlog 0 lets the system choose the queue length. A
			// failed bind leaves server unchanged.
			server = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress(port), 0);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void setHandler(SessionHandler handler) {
		this.handler = handler;
	}

	public void start() {
		executor = Executors.newCachedThreadPool();
		server.setExecutor(executor);
		// The context "/" matches every path. The exchange is closed in finally, so a handler that
		// throws still ends the request.
		server.createContext("/", exchange -> {
			try {
				handler.onRequest(new HttpSession(exchange));
			} finally {
				exchange.close();
			}
		});
		server.start();
	}

	/**
	 * 本机地址与绑定端口：先列局域网 IPv4 地址，最后是回环地址
	 */
	public URI getAddress(int index) {
		int port = server.getAddress().getPort();
		List<URI> addresses = new ArrayList<URI>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				for (InetAddress address : Collections.list(ni.getInetAddresses())) {
					// Skips interfaces that are down, IPv6 addresses and loopback addresses. If an
					// interface query throws, the addresses gathered so far are kept and loopback
					// is still appended.
					if (ni.isUp() && address instanceof Inet4Address && !address.isLoopbackAddress()) {
						addresses.add(URI.create("http://" + address.getHostAddress() + ":" + port));
					}
				}
			}
		} catch (SocketException e) {
			// 只剩回环地址
		}
		addresses.add(URI.create("http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + port));
		// Index 0 is the first LAN address found, or loopback when there is none; an index past
		// the end throws IndexOutOfBoundsException.
		return addresses.get(index);
	}

	public void stop() {
		if (server != null) {
			server.stop(0);
		}
	}

	public void close() {
		if (executor != null) {
			executor.shutdownNow();
		}
	}

	/**
	 * Drops all references so a later tryBind starts fresh; it stops nothing itself.
	 */
	public void clear() {
		handler = null;
		server = null;
		executor = null;
	}
}
