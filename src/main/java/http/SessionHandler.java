package http;

/**
 * 处理 HttpServer 收到的每个请求
 */
public interface SessionHandler {

	void onRequest(HttpSession session);
}
