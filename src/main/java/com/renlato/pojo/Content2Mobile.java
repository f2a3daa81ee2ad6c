/*
 * Write-only holder for a status string and a list of SFile rows, with setters and no getters.
 */
package com.renlato.pojo;

import java.util.List;

/**
 * 发给手机端的文件列表
 */
public class Content2Mobile {

	private String status;
	private List<SFile> c1;

	public void setStatus(String status) {
		this.status = status;
	}
	public void setC1(List<SFile> c1) {
		this.c1 = c1;
	}
}
