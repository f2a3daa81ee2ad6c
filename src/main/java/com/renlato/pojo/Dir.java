/*
 * Mutable, serializable bean for one template row together with its list of DirExt attributes.
 * Every field is nullable and is set through a plain setter, and copies come from clone.
 */
package com.renlato.pojo;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.ArrayList;

/**
 * 模板(目录)：M_DIR 的一行及其 M_EXT 扩展属性
 */
public class Dir implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;
	private Integer id;
	private String name;
	private Integer grade;
	private Timestamp createtime;
	private Timestamp lastuse;
	private Integer vtype;
	private String remark;
	private ArrayList<DirExt> picext;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public Timestamp getCreatetime() {
		return createtime;
	}
	public void setCreatetime(Timestamp createtime) {
		this.createtime = createtime;
	}
	public Timestamp getLastuse() {
		return lastuse;
	}
	public void setLastuse(Timestamp lastuse) {
		this.lastuse = lastuse;
	}
	public Integer getVtype() {
		return vtype;
	}
	public void setVtype(Integer vtype) {
		this.vtype = vtype;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public ArrayList<DirExt> getPicext() {
		return picext;
	}
	public void setPicext(ArrayList<DirExt> picext) {
		this.picext = picext;
	}

	/**
	 * 浅拷贝：扩展属性列表与原对象共用
	 */
	@Override
	public Object clone() {
		// super.clone copies field references, so the createtime and lastuse Timestamp objects are
		// shared too, and a setTime on one copy shows in the other. The catch exists only to
		// satisfy the checked exception, since this class implements Cloneable.
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}
}
