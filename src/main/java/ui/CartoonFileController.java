/*
 * File window for vtype 2 that lists what ImageFileFilter accepts; everything else is inherited.
 */
package ui;

import com.renlato.util.ImageFileFilter;

/**
 * 添加漫画文件窗口：图片与压缩包
 */
public class CartoonFileController extends FileWindowController {

	public CartoonFileController() {
		super(2, new ImageFileFilter());
	}
}
