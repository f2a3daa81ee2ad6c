/*
 * File window for vtype 3 that lists what MediaFileFilter accepts; everything else is inherited.
 */
package ui;

import com.renlato.util.MediaFileFilter;

/**
 * 添加演员文件窗口：视频、图片与压缩包
 */
public class ActorFileController extends FileWindowController {

	public ActorFileController() {
		super(3, new MediaFileFilter());
	}
}
