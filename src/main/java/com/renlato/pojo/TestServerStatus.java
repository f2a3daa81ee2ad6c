/*
 * Write-only holder for a single status string, set through its one setter.
 */
package com.renlato.pojo;

/**
 * 手机端探测服务器状态的应答
 */
public class TestServerStatus {

	private String status;

	public void setStatus(String status) {
		this.status = status;
	}
}
