package com.renlato.util;

import java.io.File;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TreeItem;

public class FileTreeItem extends TreeItem<File> {

	/*
	 * 叶子节点判断（规则：文件则为叶子节点，文件夹可能为根节点）
	 */
	private boolean leaf;
	
	/*
	 * 是否第一次被加载子节点
	 */
	private boolean childrenLoaded = true;
	
	/*
	 * 叶子节点是否第一次加载
	 */
	private boolean leafChecked = true;
	
	/**
	 * Constructs a tree node for the given file.
	 */
	public FileTreeItem(File f) {
		super(f);
	}

	@Override
	public ObservableList<TreeItem<File>> getChildren() {
		// The children are loaded only when requested (when the item is expanded)
		if (childrenLoaded) {
			this.childrenLoaded = false;
			// Children are listed once, on first access, and then cached. Later file-system
			// changes are not picked up. Only subdirectories that pass DirectoryFilter are added.
			super.getChildren().setAll(buildChildren(this));
		}
		return super.getChildren();
	}

	@Override
	public boolean isLeaf() {
		// Lazy-evaluate the leaf nodes (computing if a node is a leaf or not can be expensive for some trees)
		if (leafChecked) {
			this.leafChecked = false;
			File f = getValue();
			// The result is fixed at the first check. Anything that is not a regular file,
			// including a missing path, is treated as a branch.
			this.leaf = f.isFile();
		}
		return leaf;
	}

	private ObservableList<TreeItem<File>> buildChildren(TreeItem<File> treeItem) {
		File f = treeItem.getValue();
		if (f != null && f.isDirectory()) {
			File[] files = f.listFiles(new DirectoryFilter());
			// listFiles returns null on an I/O error. In that case an empty, unmodifiable list is
			// used.
			if (files != null) {
				ObservableList<TreeItem<File>> children = FXCollections.observableArrayList();
				
				for (File childFile : files) {
					children.add(new FileTreeItem(childFile));
				}
				
				return children;
			}
		}
		
		return FXCollections.emptyObservableList();
	}
}
