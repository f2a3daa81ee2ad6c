/*
 * Serializable holder for a status string and four lists of Dir, c1 to c4. Each list starts empty,
 * so its getter returns a non-null list until a setter stores another one.
 */
package com.renlato.pojo;

import java.io.Serializable;
import java.util.ArrayList;

public class Classify2Mobile implements Serializable{

	private static final long	serialVersionUID	= 1L;
	private String				status;
	private ArrayList<Dir>	c1	= new ArrayList<>();
	private ArrayList<Dir>	c2	= new ArrayList<>();
	private ArrayList<Dir>	c3	= new ArrayList<>();
	private ArrayList<Dir>	c4	= new ArrayList<>();
	public String getStatus() {
		return status;
	}
	public void setStatus(String status) {
		this.status = status;
	}
	public ArrayList<Dir> getC1() {
		return c1;
	}
	/**
	 * The given list itself is stored, so later changes the caller makes to it show through c1.
	 */
	public void setC1(ArrayList<Dir> c1) {
		this.c1 = c1;
	}
	public ArrayList<Dir> getC2() {
		return c2;
	}
	public void setC2(ArrayList<Dir> c2) {
		this.c2 = c2;
	}
	public ArrayList<Dir> getC3() {
		return c3;
	}
	public void setC3(ArrayList<Dir> c3) {
		this.c3 = c3;
	}
	public ArrayList<Dir> getC4() {
		return c4;
	}
	public void setC4(ArrayList<Dir> c4) {
		this.c4 = c4;
	}

	


}
