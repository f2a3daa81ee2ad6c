/*
 * Write-only holder for a status string and one path, with setters and no getters.
 */
package com.renlato.pojo;

/**
 * 发给手机端的单个文件地址
 */
public class File2Mobile {

	private String status;
	private String path;

	public void setStatus(String status) {
		this.status = status;
	}
	public void setPath(String path) {
		this.path = path;
	}
}
