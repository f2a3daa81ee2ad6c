package com.renlato.util;

import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.List;
import java.util.Observable;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * 文件变化监听
 *
 */
public class FileWatcher extends Observable {
	/**
	 * One watch service per instance. Only the single directory given is registered, and its
	 * subdirectories are not watched.
	 */
	private WatchService watchService;
	private Path watchedDir;
	private WatchKey watchKey;
	private ExecutorService executor = Executors.newSingleThreadExecutor();

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castEvent(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}
	
	/**
	 * 监听线程
	 */
	FutureTask<Integer> task = new FutureTask<Integer>(new Callable<Integer>() {
		public Integer callProcessEvents() throws InterruptedException {
			processEvents();
			return 0;
		}

		@Override
		public Integer call() throws Exception {
			return callProcessEvents();
		}
	});

	public FileWatcher(String watchedPath) throws IOException {
		watchService = FileSystems.getDefault().newWatchService();
		watchedDir = Paths.get(watchedPath);
		// Throws IOException if the path is not a directory or cannot be watched.
		watchKey = watchedDir.register(watchService,
				StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_MODIFY,
				StandardWatchEventKinds.ENTRY_DELETE);
	}

	public void start() {
		// The FutureTask runs at most once, so calling start again after the loop has ended does
		// nothing; after stop the executor is shut down, and start does nothing either.
		if (!executor.isShutdown()) {
			executor.execute(task);
		}
	}

	public void stop() throws IOException {
		// Closing the service makes the blocked take() throw ClosedWatchServiceException, and that
		// ends the loop inside the task; the executor's thread then ends too.
		watchService.close();
		executor.shutdown();
	}

	/**
	 * 监听事件定义
	 */
	void processEvents() {
		for (;;) {
			WatchKey wk = null;
			try {
				// Blocks until events arrive. An interrupt ends the loop quietly.
				wk = watchService.take();
			} catch (InterruptedException e) {
				return;
			}
			@SuppressWarnings("rawtypes")
			List<WatchEvent<?>> events = wk.pollEvents();
			for (WatchEvent<?> event : events) {
				@SuppressWarnings("rawtypes")
				Kind kind = event.kind();
				// OVERFLOW means events were lost and carries no path, so it is skipped.
				if (kind == OVERFLOW) {
					continue;
				}
				WatchEvent<Path> thisEvent = castEvent(event);
				Path path = thisEvent.context();
				// Observers get watchedDir joined with the file name. They are notified on the
				// watcher thread, not the JavaFX thread.
				notifyChange(watchedDir.toString() + File.separator
						+ path.getFileName().toString(), kind);
			}
			// Without a reset the key stops delivering events. Only one directory is registered,
			// so wk is the same key as watchKey.
			watchKey.reset();
		}
	}

	/**
	 * 监听到文件变动时通知观察者
	 * @param path
	 * @param kind
	 */
	void notifyChange(String path, @SuppressWarnings("rawtypes") Kind kind) {
		setChanged();		
		notifyObservers(new FileChangeEvent(path, kind));
	}


}
