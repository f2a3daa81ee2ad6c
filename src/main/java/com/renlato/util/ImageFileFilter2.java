package com.renlato.util;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts non-hidden files whose names end in .jpg, .jpeg, .gif or .png, ignoring case.
 * Directories and archives are never accepted.
 */
public class ImageFileFilter2 implements  FilenameFilter{

	public boolean isGif(String filename){
		if(filename.toLowerCase().endsWith(".gif") ){
			return true;
		}
		return false;
	}
	public boolean isJpg(String filename){
		if(filename.toLowerCase().endsWith(".jpg") ){
			return true;
		}
		return false;
	}
	public boolean isJpeg(String filename){
		if(filename.toLowerCase().endsWith(".jpeg") ){
			return true;
		}
		return false;
	}

	public boolean isPng(String filename){
		if(filename.toLowerCase().endsWith(".png") ){
			return true;
		}
		return false;
	}
	
	/**
	 * Not called by accept, so archives are still filtered out by this class.
	 */
	public boolean isArchive(String filename){
		if(filename.toLowerCase().endsWith(".rar") ||
		   filename.toLowerCase().endsWith(".zip") ||
		   filename.toLowerCase().endsWith(".tgz") ||
		   filename.toLowerCase().endsWith(".tar") ){
		return true;
	  }else{
		return false;
	  }
	}
	
	
	 /**
	 * This method checks to see if the file is accepted to be added
	 * @param dir directory containing the file
	 * @param name file name
	 * @return true if the file is not hidden and is an image
	 */
	@Override
		public boolean accept(File dir, String name) {
		// Only the hidden check needs a File built from the path. The type checks look at the name
		// alone.
		File file = new File(dir + File.separator + name);
		if(file.isHidden()){
			return false;
		}
		
		return (isJpeg(name) || isGif(name) || isJpg(name) ||isPng(name));
		  
	}
		
	public static void main(String n[]) {
        File images[] = null;
        File f = new File("F:\\pic\\人体艺术\\2");
        ImageFileFilter2 imageFilter = new ImageFileFilter2();
        images = f.listFiles(imageFilter);
        System.out.println("---------------------------------");
        System.out.println(images.length);
    }
}
