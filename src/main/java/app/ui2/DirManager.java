/*
 * Turns the edit dialog's grid into a Dir with its DirExt tags, writes them through DirDao, and
 * mirrors the change in MainController's tree. Both addDir and updateDir walk the grid children in
 * order: row 0 gives the name, and each change of row index starts a new tag, so the children must
 * be grouped by row. updateDir also schedules a Lucene index update on MainController's executor
 * and then tells the listener set by setListener.
 */
package app.ui2;

import com.renlato.MainController;
import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.util.lucene.LuceneWork;
import dao.DirDao;

import java.io.IOException;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;

import javafx.scene.Node;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.control.TreeItem;
import javafx.scene.layout.GridPane;

public class DirManager {

	private static DirManager instance;
	
	/**
	 * Lazily creates one shared instance on the first call.
	 */
	public static DirManager getInstance(){
		if(instance == null) {
			instance = new DirManager();
		}
		return instance;
	}
	/**
	 * Set by DirSaver.saveDir before each update; when it is null, the callback is skipped.
	 */
	private DirChangeListener listener;

	public void setListener(DirChangeListener listener) {
		this.listener = listener;
	}

	public interface DirChangeListener {
		void onChanged(Dir oriDir,Dir newDir,ArrayList<DirExt> newExts);
	}

	/**
	 * 更新目录
	 * @param grid
	 * @param vtype
	 * @param dir
	 */
	public void updateDir(GridPane grid,int vtype,Dir dir) {
		// Taken before any field changes, so the listener gets the old state alongside the edited
		// dir.
		final Dir oriDir = (Dir)dir.clone();
		// The tree item is looked up by this old name, since the edit may rename it.
		String oriName = dir.getName();

		int currRow = 0;
		ArrayList<DirExt> arrayList = new ArrayList<DirExt>();
		// Placeholder only: the first row after row 0 differs from currRow 0, so a fresh DirExt is
		// created and added before any field is set.
		DirExt dirext = new DirExt();
		// Example: children at rows 0,1,1,2,2 give the name, then one tag from row 1's key and
		// value, then a second tag from row 2.
		for (Node node : grid.getChildren()) {
			int row = GridPane.getRowIndex(node);
			int column = GridPane.getColumnIndex(node);
			if(row == 0){
				dir.setName(((TextField)node).getText());
				dir.setLastuse(new Timestamp(System.currentTimeMillis()));
				continue;
			}
			if(currRow != row) {
				dirext = new DirExt();
				arrayList.add(dirext);
			}
			if(node instanceof TextField && column == 0) dirext.setKeyname(((TextField)node).getText());
			else if(node instanceof TextField && column == 1) dirext.setValueshow(((TextField)node).getText());
			else if(node instanceof ChoiceBox && column == 1) dirext.setValueshow(((ChoiceBox<String>)node).getSelectionModel().getSelectedItem().toString());
			currRow = row;
		}
		try {
			// The dir row is updated first, then its tags are replaced by the new list, and only
			// after both succeed is the in-memory picext swapped.
			DirDao.getInstance().update(dir);
			DirDao.getInstance().replaceExts(arrayList,dir.getId());
			dir.setPicext(arrayList);
			// The index update runs on the executor, off the calling thread; an IOException there
			// is only printed.
			MainController.executor.execute(new Runnable(){
				@Override
				public void run() {
					try {
						LuceneWork.getIntance().updateDirIndex(dir);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			});
			TreeItem<Dir> newItem = new TreeItem<Dir>(dir);
			// In the group with a matching vtype, the item named oriName is removed and a new item
			// is appended at the end; the break leaves the inner loop as soon as the list has
			// changed.
			for(TreeItem<Dir> type:MainController.getRootItem().getChildren()) {
				if(type.getValue().getVtype().intValue() == dir.getVtype().intValue()){
					for(TreeItem<Dir> dirItem:type.getChildren()) {
						if(dirItem.getValue().getName().equals(oriName)){
							type.getChildren().remove(dirItem);
							type.getChildren().add(newItem);
							break;
						}
					}
				}
			}
			if(listener!=null){
				listener.onChanged(oriDir,dir,arrayList);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 添加目录
	 * @param grid
	 * @param vtype
	 */
	public void addDir(GridPane grid, int vtype) {
		Dir insert = new Dir();
		int currRow = 0;
		ArrayList<DirExt> arrayList = new ArrayList<DirExt>();
		DirExt dirext = new DirExt();
		for (Node node : grid.getChildren()) {
			int row = GridPane.getRowIndex(node);
			int column = GridPane.getColumnIndex(node);
			if(row == 0){
				// Row 0 also sets the defaults of a new Dir: the grade, the given vtype, both
				// timestamps at the current time, and a remark.
				insert.setName(((TextField)node).getText());
				insert.setGrade(81);
				insert.setVtype(vtype);
				insert.setLastuse(new Timestamp(System.currentTimeMillis()));
				insert.setCreatetime(new Timestamp(System.currentTimeMillis()));
				insert.setRemark("non");
				continue;
			}
			if(currRow != row) {
				dirext = new DirExt();
				arrayList.add(dirext);
			}
			if(node instanceof TextField && column == 0) dirext.setKeyname(((TextField)node).getText());
			else if(node instanceof TextField && column == 1) dirext.setValueshow(((TextField)node).getText());
			else if(node instanceof ChoiceBox && column == 1) dirext.setValueshow(((ChoiceBox<String>)node).getSelectionModel().getSelectedItem().toString());
			currRow = row;
		}

		try {
			// The Dir returned by insert is the one placed in the tree, added under every
			// top-level item with the same vtype.
			insert = DirDao.getInstance().insert(insert,arrayList);
			TreeItem<Dir> newItem = new TreeItem<Dir>(insert);
			for(TreeItem<Dir> type:MainController.getRootItem().getChildren()) {
				if(type.getValue().getVtype().intValue() == insert.getVtype().intValue())
					type.getChildren().add(newItem);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}


	}

}
