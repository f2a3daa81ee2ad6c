/*
 * Plain holder whose package-private fields are read directly by HttpSession.send. send uses all
 * four fields, so each must be set before sending.
 */
package http;

import java.io.InputStream;

/**
 * 一次应答：状态、类型、长度与内容流
 */
public class HttpResponse {

	String mimeType;
	int status;
	long contentLength;
	InputStream inputStream;

	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public void setContentLength(long contentLength) {
		this.contentLength = contentLength;
	}
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}
}
