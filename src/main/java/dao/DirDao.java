/*
 * Stores dirs in M_DIR and their key/value extensions in M_EXT through DatabaseUtil, and keeps the
 * Lucene dir index in step on insert and delete. Plain dir lists come from BeanListRowMapper.
 * Joined dir-plus-extension rows come from PairRowMapper, split after the seventh column, and are
 * regrouped so each Dir carries its extension list through setPicext. getInstance lazily creates
 * one shared instance.
 */
package dao;

import com.renlato.pojo.Dir;
import com.renlato.pojo.DirExt;
import com.renlato.util.DatabaseUtil;
import com.renlato.util.lucene.LuceneWork;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.log4j.Logger;

public class DirDao {
	Logger logger = Logger.getLogger(this.getClass());

	private static DirDao instance;

	public static DirDao getInstance() {
		if (instance == null) {
			instance = new DirDao();
		}
		return instance;
	}

	/**
	 * The generated key is set on dir before the extension rows are built, since each M_EXT row
	 * needs it as vid; the passed list is then attached as the dir's extensions.
	 */
	public Dir insert(final Dir dir, ArrayList<DirExt> exts) throws SQLException {
		//插入维
		int id = DatabaseUtil
				.insertAndGetKey(
						"insert into M_DIR(name,grade,createtime,lastuse,vtype,remark) values(?,?,?,?,?,?)",
						new Object[] { dir.getName(), dir.getGrade(),
								dir.getCreatetime(), dir.getLastuse(),
								dir.getVtype(), dir.getRemark() });
		dir.setId(id);
		//插入扩展属性
		String sql = "insert into M_EXT(vid,keyname,valueshow) values(?,?,?)";
		ArrayList<Object[]> rows = new ArrayList<Object[]>();
		for(DirExt ext : exts){
			rows.add(new Object[]{id,ext.getKeyname(),ext.getValueshow()});
		}
		DatabaseUtil.executeBatchInTransaction(sql, rows);
		dir.setPicext(exts);

		//索引
		new Thread(new Task<Object>() {
			@Override
			protected Object call() throws Exception {
				try {
					// Runs on its own thread through a JavaFX Task, so insert returns before the
					// index sees the dir; an IOException here is only printed.
					LuceneWork.getIntance().updateDirIndex(dir);
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}
		}).start();
		return dir;
	}

	/**
	 * Removes the dir row, then the SFile rows whose vid is this id, then the index entry, for
	 * which a Dir holding only the id is passed.
	 */
	public void delete(int id) throws SQLException {
		String sql = "delete from M_DIR where id=?";
		Object[] params = {id};
		DatabaseUtil.executeUpdate(sql, params);
		DatabaseUtil.executeUpdate("delete from SFile where vid=?", params);
		try {
			Dir dir = new Dir();
			dir.setId(id);
			LuceneWork.getIntance().deleteDirIndex(dir);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes M_DIR columns only; extensions change through replaceExts, and the index is not
	 * updated here.
	 */
	public void update(Dir dir) throws SQLException {
		DatabaseUtil
				.executeUpdate(
						"update M_DIR set name=?,grade=?,createtime=?,lastuse=?,vtype=?,remark=? where id=?",
						new Object[] { dir.getName(), dir.getGrade(),
								dir.getCreatetime(), dir.getLastuse(),
								dir.getVtype(), dir.getRemark(), dir.getId() });
	}

	/**
	 * Delete-then-insert replaces all extension rows of the dir; an empty list leaves it with
	 * none. Both run in one transaction, so a failed insert leaves the old rows in place.
	 */
	public void replaceExts(ArrayList<DirExt> exts,Integer dirId) throws SQLException {
		Connection con = DatabaseUtil.getConnection();
		PreparedStatement pstmt = null;
		try {
			con.setAutoCommit(false);
			pstmt = con.prepareStatement(" delete from M_EXT where vid = ?");
			pstmt.setObject(1, dirId);
			pstmt.executeUpdate();
			pstmt.close();

			String sql = "insert into M_EXT(vid,keyname,valueshow) values(?,?,?)";
			pstmt = con.prepareStatement(sql);
			for(DirExt ext : exts){
				pstmt.setObject(1, dirId);
				pstmt.setObject(2, ext.getKeyname());
				pstmt.setObject(3, ext.getValueshow());
				pstmt.addBatch();
			}
			pstmt.executeBatch();
			con.commit();
		} finally {
			// Closing the pooled connection rolls back what was not committed.
			DatabaseUtil.closeAll(pstmt, null, con);
		}
	}

	/**
	 * The inner join means a dir without extension rows yields null, as does a failed query, whose
	 * exception is only printed.
	 */
	public Dir findById(int id) {
		String sql = "select M_DIR.id,name,grade,createtime,lastuse,vtype,remark,keyname,valueshow from M_DIR,M_EXT "
				+ "where M_DIR.ID = M_EXT.VID and M_DIR.id = ?";
		Object[] params = { id };

		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Object[]> list = null;
		try {
			list = (List) DatabaseUtil.executeQuery(sql, params,
					new PairRowMapper(Dir.class, 7, DirExt.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		if (list == null) {
			return null;
		}

		//组装
		Dir dir = (Dir) list.get(0)[0];
		ArrayList<DirExt> dirExts = new ArrayList<DirExt>();
		// Every joined row holds its own Dir copy; only the first row's copy is returned, and the
		// loop takes just each row's extension.
		for(Object[] objs : list){
			DirExt ext = (DirExt) objs[1];
			// vid is set by hand because no M_EXT vid column is selected.
			ext.setVid(id);
			dirExts.add(ext);
		}
		dir.setPicext(dirExts);
		return dir;
	}

	@SuppressWarnings("unchecked")
	public List<Dir> findAll() throws SQLException {

		//种类排序
		String sql = "select id,name,grade,createtime,lastuse,vtype,remark from M_DIR order by vtype";
		// Null rather than an empty list when M_DIR has no rows.
		return (List<Dir>) DatabaseUtil.executeQuery(sql, null,
				new BeanListRowMapper(Dir.class));

	}

	public List<Dir> findByType(Integer type) throws SQLException {

		//种类排序
		String condition = null;
		// Type 0 keeps dirs whose vtype is not 1, and type 1 keeps those whose vtype is not 0. Any
		// other value leaves condition null and lists every dir. For example, type 0 over vtypes
		// 0, 1 and 2 returns the 0 and 2 rows.
		switch (type) {
		case 0:
			condition = "   vtype != 1  ";

			break;
		case 1:
			condition = "  vtype != 0  ";

			break;

		}

		StringBuffer bf = new StringBuffer();
		bf.append("select id,name,grade,createtime,lastuse,vtype,remark from M_DIR ");
		if (condition != null) {
			bf.append(" where "+condition);
		}
		bf.append(" order by vtype ");

		return (List<Dir>) DatabaseUtil.executeQuery(bf.toString(), null,
				new BeanListRowMapper(Dir.class));

	}

	/**
	 * Rows of one dir must arrive next to each other for the loop below to merge them, so the
	 * query orders them by dir (and tags in the order stored). Dirs without extensions are left
	 * out by the join.
	 */
	public List<Dir> findAllWithExts() throws SQLException{
		String sql = "select M_DIR.id,name,grade,createtime,lastuse,vtype,remark,keyname,valueshow from M_DIR,M_EXT "
				+ "where M_DIR.ID = M_EXT.VID order by M_DIR.ID,M_EXT.ID ";

		@SuppressWarnings({ "unchecked", "rawtypes" })
		List<Object[]> list = (List) DatabaseUtil.executeQuery(sql, null,
				new PairRowMapper(Dir.class, 7, DirExt.class));
		List<Dir> dirs = new ArrayList<Dir>();
		if (list == null) {
			return dirs;
		}
		// Starting at 0 makes the first row open a group, provided no dir has id 0.
		int lastId = 0;
		Dir dir;
		ArrayList<DirExt> exts = null;
		//dirid相同的合并picext
		for(Object[] objs : list){
			dir = (Dir) objs[0];
			// A new id starts a fresh list held by that Dir; later rows with the same id only
			// append to it.
			if(dir.getId() != lastId){
				exts = new ArrayList<DirExt>();
				dir.setPicext(exts);//关联
				dirs.add(dir);
				lastId = dir.getId();
			}
			DirExt e = (DirExt) objs[1];
			e.setVid(dir.getId());
			exts.add(e);
		}
		return dirs;
	}

	public static void main(String[] args) throws SQLException, InterruptedException {
		// Loads dir 40 and edits it in memory only; nothing is written back.
		Dir dir = new DirDao().findById(40);
				dir.setName("图片33l");
				dir.setLastuse(new Timestamp(System.currentTimeMillis()));
	}
}
