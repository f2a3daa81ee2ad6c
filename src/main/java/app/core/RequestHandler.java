/*
 * Callback contract for code that processes one HTTP session.
 */
package app.core;

import http.HttpSession;

public interface RequestHandler{

	void handle(HttpSession session);
}
