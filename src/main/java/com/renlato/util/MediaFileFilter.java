/*
 * Selects names for directory listings by suffix. accept admits entries that are not hidden and
 * are video, image or archive files, or directories; each helper lowercases the name before
 * testing its ending.
 */
package com.renlato.util;

import java.io.File;
import java.io.FilenameFilter;

public class MediaFileFilter implements  FilenameFilter{

	public boolean isAvi(String filename){
		// Lowercasing makes the test case-insensitive, so "CLIP.AVI" matches as well as
		// "clip.avi".
		if(filename.toLowerCase().endsWith(".avi") ){
			return true;
		}
		return false;
	}
	public boolean isMkv(String filename){
		if(filename.toLowerCase().endsWith(".mkv") ){
			return true;
		}
		return false;
	}

	public boolean isMp4(String filename){
		if(filename.toLowerCase().endsWith(".mp4") ){
			return true;
		}
		return false;
	}
	
	public boolean isWmv(String filename){
		if(filename.toLowerCase().endsWith(".wmv") ){
			return true;
		}
		return false;
	}


	public boolean isMov(String filename){
		if(filename.toLowerCase().endsWith(".mov") ){
			return true;
		}
		return false;
	}
	
	public boolean isRm(String filename){
		// ".rm" is tested as a whole suffix, so "film.rmvb" does not match here; isRmvb covers
		// that name.
		if(filename.toLowerCase().endsWith(".rm") ){
			return true;
		}
		return false;
	}
	
	public boolean isMpeg(String filename){
		// Accepts ".mpg" and ".mpg2"; a name ending in ".mpeg" matches none of the helpers.
		if(filename.toLowerCase().endsWith(".mpg") ||
		   filename.toLowerCase().endsWith(".mpg2")){
			return true;
		}
		return false;
	}
	
	 public boolean isFlv(String filename){
			if(filename.toLowerCase().endsWith(".flv") ){
				return true;
			}
			return false;
	}

	public boolean isRmvb(String filename){
		if(filename.toLowerCase().endsWith(".rmvb") ){
			return true;
		}
		return false;
	}
	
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
	
	public boolean isArchive(String filename){
		if(filename.toLowerCase().endsWith(".rar") ||
		   filename.toLowerCase().endsWith(".zip")){
		return true;
	  }else{
		return false;
	  }
	}
	
	
	 /**
	 * This method checks to see if the file is accepted to be added
	 * @param dir directory containing the file
	 * @param name file name
	 * @return true if the file is not hidden and is a media file, archive or directory
	 */
	@Override
		public boolean accept(File dir, String name) {
		    // The entry is rebuilt from dir and name so that isHidden and isDirectory see the
		    // actual file. On Windows, hidden is a file attribute; elsewhere it means a leading
		    // dot.
		    File file = new File(dir + File.separator + name);
		    if(file.isHidden()){
			return false;
		}	      
		// The suffix tests run before the directory check, so a directory named "x.mp4" is
		// accepted by its name alone. A directory named "photos" passes only through isDirectory.
		return (isAvi(name) || isMp4(name) || isMkv(name) || isWmv(name) || isMov(name) ||
				 isRm(name) || isMpeg(name) || isFlv(name) || isRmvb(name) || isJpeg(name) ||
				 isGif(name) || isJpg(name) ||isPng(name) || isArchive(name) || file.isDirectory());
	}
}
