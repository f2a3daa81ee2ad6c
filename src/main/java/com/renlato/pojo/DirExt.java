/*
 * Serializable bean for one attribute: a key name and its display value, tagged with vid. id has
 * no getter or setter here, so this class never exposes it.
 */
package com.renlato.pojo;

import java.io.Serializable;

/**
 * 模板的扩展属性：M_EXT 的一行(标签名与标签值)
 */
public class DirExt implements Serializable {

	private static final long serialVersionUID = 1L;
	private Integer id;
	private Integer vid;
	private String keyname;
	private String valueshow;

	public Integer getVid() {
		return vid;
	}
	public void setVid(Integer vid) {
		this.vid = vid;
	}
	public String getKeyname() {
		return keyname;
	}
	public void setKeyname(String keyname) {
		this.keyname = keyname;
	}
	public String getValueshow() {
		return valueshow;
	}
	public void setValueshow(String valueshow) {
		this.valueshow = valueshow;
	}
}
