/*
 * Immutable value pairing a changed file's full path with its watch event kind. FileWatcher sends
 * one to its observers for each event.
 */
package com.renlato.util;

import java.nio.file.WatchEvent.Kind;

/**
 * 文件变动事件
 *
 */
public class FileChangeEvent {
	private final String path;
	@SuppressWarnings("rawtypes")
	private final Kind kind;

	@SuppressWarnings("rawtypes")
	public FileChangeEvent(String path, Kind kind) {
		this.path = path;
		this.kind = kind;
	}

	public String getPath() {
		return path;
	}

	@SuppressWarnings("rawtypes")
	public Kind getKind() {
		return kind;
	}	
}
