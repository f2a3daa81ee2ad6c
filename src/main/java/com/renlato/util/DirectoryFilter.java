/*
 * Filename filter that accepts only directories that are neither hidden nor named with a leading
 * dot. FileTreeItem uses it to list subfolders.
 */
package com.renlato.util;

import java.io.File;
import java.io.FilenameFilter;

public class DirectoryFilter implements FilenameFilter{
	public boolean accept(File dir, String name){
		File file=new File(dir+File.separator+name);			
		if(!file.isDirectory()||file.isHidden()||file.getName().matches("^(\\.).*")){
			return false;
		}
		return true;
	}
	
	public static void demoParentHash(String[] args) {
		File file=new File("F:\\pic\\IMG_0279.jpg");
		System.out.println(Math.abs(file.getParentFile().hashCode()));
	}
}
