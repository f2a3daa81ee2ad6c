/*
 * Serializable holder of a display name, a path prefix and a hidden flag. getFullPath is plain
 * concatenation, so the prefix must carry its own separator: prefix "/" with name "docs" gives
 * "/docs".
 */
package app.core;

import java.io.Serializable;

public class PathInfo implements Serializable {

	private String name = "";
	private String prefix = "/";
	private boolean hidden = false;  //是否隐藏
	
	public PathInfo(){}
	
	public PathInfo(String name,String prefix,boolean hidden){
		
		this.name = name;
		this.prefix = prefix;
		this.hidden = hidden;
	}
	
	
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getFullPath(){
		return this.prefix+this.name;
	}
	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}
	
	
	public boolean isHidden() {
		return hidden;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	@Override
	public String toString() {
		// Only the name is shown, not the full path.
		return name;
	}

}
