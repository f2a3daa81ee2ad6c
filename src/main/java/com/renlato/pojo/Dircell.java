/*
 * Table-row model that keeps four raw strings as JavaFX properties and turns them into display
 * values when read. The id is parsed to an Integer. The type string is used as an index into
 * AppConfig.sectionTitleList. The key/value string is rebuilt as readable pairs. The setters swap
 * in whole property objects rather than changing the stored values.
 */
package com.renlato.pojo;

import com.renlato.AppConfig;

import javafx.beans.property.SimpleStringProperty;

public class Dircell {

	private SimpleStringProperty dirId;
	private SimpleStringProperty dirName;
	private SimpleStringProperty dirTypeName;
	private SimpleStringProperty dirKeyValue;
	
	public Dircell(String id, String name,String typeName, String keyValue) {
		dirId=new SimpleStringProperty(id);
		dirName=new SimpleStringProperty(name);
		dirTypeName = new SimpleStringProperty(typeName);
		dirKeyValue = new SimpleStringProperty(keyValue);
	}
	/**
	 * @return dirId
	 */
	public Integer getDirId() {
		// Integer.valueOf throws NumberFormatException when the stored id is not a decimal number.
		return Integer.valueOf(dirId.get());
	}
	/**
	 * @param dirId 要设置的 dirId
	 */
	public void setDirId(SimpleStringProperty dirId) {
		this.dirId = dirId;
	}
	/**
	 * @return dirName
	 */
	public String getDirName() {
		return dirName.get();
	}
	/**
	 * @param dirName 要设置的 dirName
	 */
	public void setDirName(SimpleStringProperty dirName) {
		this.dirName = dirName;
	}
	/**
	 * @return dirTypeName
	 */
	public String getDirTypeName() {
		// The stored type must be a decimal index within sectionTitleList, otherwise parsing or
		// the list lookup throws.
		return AppConfig.sectionTitleList.get(Integer.parseInt(dirTypeName.get()));
	}
	/**
	 * @param dirTypeName 要设置的 dirTypeName
	 */
	public void setDirTypeName(SimpleStringProperty dirTypeName) {
		this.dirTypeName = dirTypeName;
	}
	/**
	 * @return dirKeyValue
	 */
	public String getDirKeyValue() {
		// Keys and values are split apart at "@@@@", and each side is split again at '#', pairing
		// entries by position: "a#b@@@@1#2" gives "a: 1 | b: 2". Without "@@@@", or with fewer
		// values than keys, the array access throws ArrayIndexOutOfBoundsException.
		String[] keyValue=dirKeyValue.get().split("@@@@");
		String[] keys=keyValue[0].split("#");
		String[] values=keyValue[1].split("#");
		StringBuffer keyvalue=new StringBuffer();
		for(int i=0;i<keys.length;i++){
			if(i==keys.length-1){
				keyvalue.append(keys[i]+": "+values[i]);
			}else{
				keyvalue.append(keys[i]+": "+values[i]+" | ");
			}			
		}
		return keyvalue.toString();
	}
	/**
	 * @param dirKeyValue 要设置的 dirKeyValue
	 */
	public void setDirKeyValue(SimpleStringProperty dirKeyValue) {
		this.dirKeyValue = dirKeyValue;
	}
	
	
	public static void main(String[] args) {
		Dircell s=new Dircell(null, null, null, null);
		s.getDirKeyValue();
	}
}
