/*
 * File window for vtype 0 that lists what ImageFileFilter2 accepts; everything else is inherited.
 */
package ui;

import com.renlato.util.ImageFileFilter2;

/**
 * 添加图片文件窗口
 */
public class PicFileController extends FileWindowController {

	public PicFileController() {
		super(0, new ImageFileFilter2());
	}
}
