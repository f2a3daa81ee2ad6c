/*
 * Wraps the one HttpExchange that HttpServer creates for a request; the handler answers through
 * either sendError or send.
 */
package http;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;

/**
 * 一个请求及其应答通道
 */
public class HttpSession {

	private final HttpExchange exchange;

	HttpSession(HttpExchange exchange) {
		this.exchange = exchange;
	}

	/**
	 * 未解码的请求路径，如 /smb=/home/a%20b.mp4
	 */
	public String getUri() {
		return exchange.getRequestURI().getRawPath();
	}

	public void sendError() {
		try {
			// Length -1 sends headers only, with no body, and the exchange is closed whatever
			// happens.
			exchange.sendResponseHeaders(404, -1);
		} catch (IOException e) {
			// 应答头已发出或连接已断开
		} finally {
			exchange.close();
		}
	}

	public void send(HttpResponse res) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", res.mimeType);
		// Content-Type must be set before sendResponseHeaders, which fixes the headers. A
		// contentLength of 0 means a chunked body of any length, and -1 means no body.
		// res.inputStream is copied to its end and left for the caller to close.
		exchange.sendResponseHeaders(res.status, res.contentLength);
		try (OutputStream out = exchange.getResponseBody()) {
			res.inputStream.transferTo(out);
		}
	}
}
