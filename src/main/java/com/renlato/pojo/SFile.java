/*
 * Mutable bean for one file entry of a template, with every column nullable. Identity is defined
 * only by vid and fpath; the other ten fields, id included, play no part in equals or hashCode.
 */
package com.renlato.pojo;

import java.util.Objects;

/**
 * 录入模板的文件：SFILE 的一行
 */
public class SFile {

	private Integer id;
	private Integer vid;
	private String vname;
	private Integer vtype;
	private String fpath;
	private String filename;
	private String remark;
	private Integer grade;
	private Integer hit;
	private Integer isexist;
	private Integer filetype;
	private String usetime;

	public Integer getId() {
		return id;
	}
	public void setId(Integer id) {
		this.id = id;
	}
	public Integer getVid() {
		return vid;
	}
	public void setVid(Integer vid) {
		this.vid = vid;
	}
	public String getVname() {
		return vname;
	}
	public void setVname(String vname) {
		this.vname = vname;
	}
	public Integer getVtype() {
		return vtype;
	}
	public void setVtype(Integer vtype) {
		this.vtype = vtype;
	}
	public String getFpath() {
		return fpath;
	}
	public void setFpath(String fpath) {
		this.fpath = fpath;
	}
	public String getFilename() {
		return filename;
	}
	public void setFilename(String filename) {
		this.filename = filename;
	}
	public String getRemark() {
		return remark;
	}
	public void setRemark(String remark) {
		this.remark = remark;
	}
	public Integer getGrade() {
		return grade;
	}
	public void setGrade(Integer grade) {
		this.grade = grade;
	}
	public Integer getHit() {
		return hit;
	}
	public void setHit(Integer hit) {
		this.hit = hit;
	}
	public Integer getIsexist() {
		return isexist;
	}
	public void setIsexist(Integer isexist) {
		this.isexist = isexist;
	}
	public Integer getFiletype() {
		return filetype;
	}
	public void setFiletype(Integer filetype) {
		this.filetype = filetype;
	}
	public String getUsetime() {
		return usetime;
	}
	public void setUsetime(String usetime) {
		this.usetime = usetime;
	}

	/**
	 * 同一模板中的同一文件视为相同(SFileDao.save 据此去重)
	 */
	@Override
	public boolean equals(Object obj) {
		// instanceof rejects null and other types, and subclass instances may compare equal.
		// Example: a row with id 7, vid 5 and fpath "/a.jpg" equals a row with id null, vid 5 and
		// fpath "/a.jpg". Two rows whose vid and fpath are both null are also equal.
		if (!(obj instanceof SFile)) {
			return false;
		}
		SFile other = (SFile) obj;
		return Objects.equals(vid, other.vid) && Objects.equals(fpath, other.fpath);
	}

	@Override
	public int hashCode() {
		// Built from the same two fields as equals, so equal rows share a hash. Changing vid or
		// fpath while a row sits in a hash-based collection leaves it under its old hash, where
		// lookups miss it.
		return Objects.hash(vid, fpath);
	}
}
