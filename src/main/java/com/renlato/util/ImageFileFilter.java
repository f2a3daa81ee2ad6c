/*
 * Filename filter for picture browsing. It accepts any file that is not hidden and ends, in any
 * letter case, in .jpg, .jpeg, .gif, .png, .rar or .zip. It also accepts any directory that is not
 * hidden.
 */
package com.renlato.util;

import java.io.File;
import java.io.FilenameFilter;

public class ImageFileFilter implements FilenameFilter{
	/**
	 * Each check lowercases the name, so "A.GIF" matches while "a.gif.txt" does not.
	 */
	public boolean isGif(String name){
		if (name.toLowerCase().endsWith(".gif")){	
			return true;  
	    }  
		return false;
	}

	public boolean isJpg(String name){
		if (name.toLowerCase().endsWith(".jpg")){		
			return true;	  
	    }
		return false;
	}
	
	public boolean isJpeg(String name){
		if (name.toLowerCase().endsWith(".jpeg")){
			return true;
	    }
		return false;
	}
	
	public boolean isPng(String name){
		if (name.toLowerCase().endsWith(".png")){
			return true;
	    }
		return false;
	}
	
	public boolean isArchive(String name){
		if(name.toLowerCase().endsWith(".rar")||name.toLowerCase().endsWith(".zip")){
			return true;
		}
		return false;
	}
	
	public boolean accept(File dir, String name){
		File file=new File(dir+File.separator+name);
		
		// The hidden test runs first, so hidden folders are rejected along with hidden images.
		if(file.isHidden()){ //过滤掉隐藏文件
			return false;
		}
		// Directories pass regardless of name, so callers can still browse into subfolders.
		if(isJpeg(name)||isGif(name)||isJpg(name)||isPng(name)||isArchive(name)||file.isDirectory()){
			return true;
		}
		return false;
	}

	public static void demoCountImages(String[] args) {
		File cur=new File("F:\\pic\\人体艺术\\2");
		File[]  fls= cur.listFiles(new ImageFileFilter());
		System.out.println("---------------------------------");
		System.out.println(fls.length);
	}
}
