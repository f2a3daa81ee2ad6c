package com.renlato.pojo;

/**
 * 服务端应答：code 为 1 时 message 有效
 */
public class H4Response {

	private int code;
	private String message;

	public int getCode() {
		return code;
	}
	public String getMessage() {
		return message;
	}
}
