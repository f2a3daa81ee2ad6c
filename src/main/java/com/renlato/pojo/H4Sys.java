/*
 * Read-only view of one settings row: only h4value has a getter, and there are no setters.
 */
package com.renlato.pojo;

/**
 * 系统设置：H4SYS 的一行
 */
public class H4Sys {

	private Integer id;
	private String h4key;
	private String h4value;

	public String getH4value() {
		return h4value;
	}
}
