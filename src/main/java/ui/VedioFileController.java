/*
 * File window for vtype 1, using a MediaFileFilter narrowed by an extra check.
 */
package ui;

import com.google.common.io.Files;
import com.renlato.util.FileUtil;
import com.renlato.util.MediaFileFilter;

import java.io.File;

/**
 * 添加视频文件窗口：只列出视频
 */
public class VedioFileController extends FileWindowController {

	public VedioFileController() {
		super(1, new MediaFileFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// A name must pass MediaFileFilter and also have an extension in FileUtil's video
				// list: "movie.MKV" can pass, "set.zip" never does.
				return super.accept(dir, name) && FileUtil.isVideo(Files.getFileExtension(name));
			}
		});
	}
}
