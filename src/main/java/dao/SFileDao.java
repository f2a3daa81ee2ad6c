/*
 * Stores file records in SFILE, each tying a file path to a dir by vid, and keeps two side
 * structures in step. The first is the Lucene file index, updated on the shared MainController
 * executor. The second is the static dirsByPath map from path to the dirs holding it. That map is
 * persisted with Kryo to package/soft under AppConfig.baseDir. readCache loads it, rebuilding from
 * the table via loadCache when the file is absent, and saveCache rewrites the file after each
 * cache change. save consults the map to cap how many dirs may hold one path.
 */
package dao;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.io.Input;
import com.esotericsoftware.kryo.io.Output;
import com.google.common.io.Files;
import com.renlato.AppConfig;
import com.renlato.MainController;
import com.renlato.pojo.Dir;
import com.renlato.pojo.SFile;
import com.renlato.util.DatabaseUtil;
import com.renlato.util.lucene.LuceneWork;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class SFileDao {

	Logger logger = Logger.getLogger(this.getClass());

	private static SFileDao instance;

	public static SFileDao getInstance() {
		if (instance == null) {
			instance = new SFileDao();
		}
		return instance;
	}

	/**
	 * All files are checked against the rows of the first file's vid. On return the list holds
	 * only the files that were inserted, and those are merged into the path cache.
	 */
	public void save(final List<SFile> files) {

		if (files == null)
			return;
		if (files.size() == 0)
			return;
		// contains relies on SFile.equals to decide what is already stored; storedFiles is null
		// when the vid has no rows yet or the query fails.
		List<SFile> storedFiles = findByVid(files.get(0).getVid());
		String sql = "insert into SFILE(VID,VNAME ,VTYPE , FPATH  , REMARK , GRADE ,HIT ,FILETYPE ,FILENAME, USETIME  ) values(?,?,?,?,?,?,?,?,?,?)";

		List<SFile> savedFiles = new ArrayList<>();
		for (final SFile file : files) {
			boolean save = true;

			// 去重判断
			if (storedFiles != null) {
				if (storedFiles.contains(file)) {
					save = false;
					continue;
				}
			}

			// 缓存限制最多被5个不同目录录入
			if (dirsByPath.containsKey(file.getFpath())) {
				// The count comes from the cache, which learns this call's inserts only in
				// addAllToCache at the end, so files accepted earlier in the same call are not yet
				// counted.
				if (dirsByPath.get(file.getFpath()).size() == 5) {
					save = false;
					continue;
				}
			}

			// 保存
			if (save) {
				// The eight-digit day stamp is set on the object as well as written to the row.
				String usetime = new SimpleDateFormat("yyyyMMdd")
				.format(new Date());
				file.setUsetime(usetime);
				try {
					// 存iD
					file.setId(DatabaseUtil
							.insertAndGetKey(
									sql,
									new Object[] { file.getVid(),
											file.getVname(), file.getVtype(),
											file.getFpath(),
											file.getRemark(),
											file.getGrade(),
											file.getHit(),
											file.getFiletype(),
											file.getFilename(), usetime }));
					savedFiles.add(file);
				} catch (SQLException e) {
					// 失败的不保留在列表中，也不进索引和缓存
					e.printStackTrace();
					continue;
				}

				// 索引
				MainController.executor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							// Only files whose insert succeeded reach this queueing, so a failed
							// row gets no index entry; the update runs later on the executor.
							LuceneWork.getIntance().updateFileIndex(file);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				});

			}
		}

		files.clear();
		files.addAll(savedFiles);

		addAllToCache(files);
	}

	/**
	 * Newest first by ID; null when the dir has no files or the query fails.
	 */
	public List<SFile> findByVid(Integer vid) {
		String sql = "select ID,VID,VNAME,VTYPE,FPATH,REMARK , GRADE ,HIT,FILETYPE,FILENAME,USETIME from SFILE WHERE VID= ? order by ID desc";
		Object[] params = { vid };

		List<SFile> list = null;
		try {
			list = (List<SFile>) DatabaseUtil.executeQuery(sql, params,
					new BeanListRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	public List<SFile> findByVidAndTypePage(Integer vid, Integer fileType,
			Integer start, Integer size) {
		// limit takes offset then count, so start 20 and size 10 give the 21st to 30th newest
		// rows. Columns not selected, such as GRADE and HIT, stay as the bean's constructor left
		// them.
		String sql = "select ID,VID,VNAME,VTYPE,FPATH,REMARK ,  FILETYPE,FILENAME from SFILE WHERE VID= ? and FILETYPE=? order by ID desc limit ?,?";
		Object[] params = { vid, fileType, start, size };

		List<SFile> list = null;
		try {
			list = (List<SFile>) DatabaseUtil.executeQuery(sql, params,
					new BeanListRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return list;
	}

	/**
	 * 内存缓存：文件路径 -> 录入该文件的目录
	 */
	public static HashMap<String, ArrayList<Dir>> dirsByPath = new HashMap<String, ArrayList<Dir>>();

	/**
	 * 扫描所有文件，重建路径缓存
	 */
	public void loadCache() {
		// Adds to the existing map without clearing it; reset clears it before calling this.
		String sql = "select ID,VID,VNAME,VTYPE,FPATH,REMARK , GRADE ,HIT,FILETYPE,FILENAME,USETIME from SFILE";
		List<SFile> list = null;
		try {
			list = (List<SFile>) DatabaseUtil.executeQuery(sql, null,
					new BeanListRowMapper(SFile.class));

			// An empty table returns before saveCache, leaving the cache file as it was.
			if (list == null)
				return;

			for (SFile file : list) {
				// Cache entries carry only id, name taken from vname, and vtype, and a vid is
				// added at most once per path.
				Dir dir = new Dir();
				dir.setId(file.getVid());
				dir.setName(file.getVname());//表示哪个维 用于关联
				dir.setVtype(file.getVtype());

				if (!dirsByPath.containsKey(file.getFpath())) {
					ArrayList<Dir> dirs = new ArrayList<Dir>();
					dirs.add(dir);
					dirsByPath.put(file.getFpath(), dirs);
					continue;
				}

				ArrayList<Dir> dirs = dirsByPath.get(file.getFpath());

				// 去重判断
				boolean contains = false;
				for (Dir d : dirs) {
					// intValue compares values; == on two Integer objects compares references,
					// which differ outside the small cached range.
					if (file.getVid().intValue() == d.getId().intValue()) {
						contains = true;
						break;
					}
				}
				if (!contains) {
					dirs.add(dir);
				}
			}

			saveCache();
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public void saveCache() {
		// Overwrites the whole file with the current map; a missing package directory surfaces as
		// FileNotFoundException, which is only printed.
		Kryo kryo = new Kryo();
		Output output = null;
		try {
			String path = AppConfig.baseDir + File.separator + "package"
			+ File.separator + "soft";
			output = new Output(new FileOutputStream(path));
			kryo.writeObject(output, dirsByPath);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (output != null) {
				output.flush();
				output.close();
			}
		}
	}

	/**
	 * Same merge as loadCache for a given list, with one save after all files.
	 */
	public void addAllToCache(List<SFile> list) {
		if (list == null)
			return;

		for (SFile file : list) {
			Dir dir = new Dir();
			dir.setId(file.getVid());
			dir.setName(file.getVname());//表示哪个维 用于关联
			dir.setVtype(file.getVtype());

			if (!dirsByPath.containsKey(file.getFpath())) {
				ArrayList<Dir> dirs = new ArrayList<Dir>();
				dirs.add(dir);
				dirsByPath.put(file.getFpath(), dirs);
				continue;
			}

			ArrayList<Dir> dirs = dirsByPath.get(file.getFpath());

			// 去重判断
			boolean contains = false;
			for (Dir d : dirs) {
				if (file.getVid().intValue() == d.getId().intValue()) {
					contains = true;
					break;
				}
			}
			if (!contains) {
				dirs.add(dir);
			}
		}
		saveCache();
	}

	/**
	 * 同vid 同path
	 * 
	 * @param file
	 */
	public void delete(final SFile file) {
		// Matching on vid and path together keeps the same path under other dirs. The cache is
		// left to removeFromCache, and the index deletion is queued even if the SQL failed.
		String sql = "delete from SFILE where VID = ? and FPATH = ?";
		Object[] params = { file.getVid(), file.getFpath() };
		try {
			DatabaseUtil.executeUpdate(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
		MainController.executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					LuceneWork.getIntance().deleteFileIndex(file);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		});
	}

	public void removeFromCache(List<SFile> files) {
		for (SFile file : files) {
			ArrayList<Dir> dirs = dirsByPath.get(file.getFpath());
			// Each file's path must already be a cache key; only the first Dir with the file's vid
			// is removed.
			for (Dir dir : dirs) {
				if (file.getVid().intValue() == dir.getId().intValue()) {
					// Breaking right after remove stops the for-each from going on over a list it
					// just changed, which could throw ConcurrentModificationException.
					dirs.remove(dir);
					break;
				}
			}
			// The file is rewritten once per file in the list.
			saveCache();
		}
	}

	public void readCache() {
		try {

			String path = AppConfig.baseDir + File.separator + "package"
			+ File.separator + "soft";
			File cache = new File(path);
			// No file triggers a rebuild from the table, which also writes the file; an empty file
			// keeps the in-memory map as it is.
			if (!cache.exists()) {
				loadCache();
				return;
			}
			if (cache.length() == 0)
				return;
			Kryo kryo = new Kryo();
			try (Input input = new Input(new FileInputStream(path))) {
				// Replaces the static map reference with the deserialized one; a failure is
				// printed and the old map stays.
				dirsByPath = kryo.readObject(input, HashMap.class);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 清空缓存并从数据库重建
	 */
	public void reset() {
		// The file is only created if absent. It is written with the emptied map, and loadCache
		// then overwrites it with the rebuilt one when SFILE has rows.
		String path = AppConfig.baseDir + File.separator + "package"
		+ File.separator + "soft";
		try {
			// A failed create is ignored; saveCache then reports its own error.
			new File(path).createNewFile();
		} catch (IOException e) {
		}
		dirsByPath.clear();
		saveCache();
		loadCache();
	}

	public SFile findByVidAndPath(Integer vid, String path) {
		String sql = "select id, vid,fpath , vname, vtype, remark, grade, hit,FILETYPE,FILENAME,USETIME from SFILE WHERE vid = ? and FPATH = ? ";
		Object[] params = { vid, path };
		// A null vid drops the dir condition, so a row for that path from any dir is returned;
		// BeanRowMapper maps only the first row, or null when none.
		if (vid == null) {
			sql = "select id, vid,fpath , vname, vtype, remark, grade, hit,FILETYPE,FILENAME,USETIME from SFILE WHERE FPATH = ? ";
			params = new Object[] { path };
		}
		SFile file = null;
		try {
			file = (SFile) DatabaseUtil.executeQuery(sql, params,
					new BeanRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return file;
	}

	public SFile findById(Integer id) {
		String sql = "select id, vid,fpath , vname, vtype, remark, grade, hit,FILETYPE,FILENAME,USETIME from SFILE WHERE id = ? ";
		Object[] params = { id };

		SFile file = null;
		try {
			file = (SFile) DatabaseUtil.executeQuery(sql, params,
					new BeanRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return file;
	}

	public ArrayList<SFile> findByPath(String path) {
		String sql = "select id, vid,fpath , vname, vtype,remark, grade, hit,FILETYPE,FILENAME,USETIME from SFILE WHERE FPATH = ? ";
		Object[] params = { path };

		ArrayList<SFile> files = new ArrayList<>();
		try {
			// The initial empty list is returned only if the query throws.
			files = (ArrayList<SFile>) DatabaseUtil.executeQuery(sql, params,
					new BeanListRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return files;
	}

	public ArrayList<SFile> findByFileType(int fileType) {

		// GRADE, HIT and FILETYPE are not selected, so those fields stay at their constructor
		// values.
		String sql = "select id, vid,fpath , vname, vtype,remark,FILENAME,USETIME from SFILE where FILETYPE = ?";
		Object[] params = { fileType };

		ArrayList<SFile> files = new ArrayList<>();
		try {
			files = (ArrayList<SFile>) DatabaseUtil.executeQuery(sql, params,
					new BeanListRowMapper(SFile.class));
		} catch (SQLException e) {
			e.printStackTrace();
		}

		return files;
	}

	/**
	 * 按id更新，并刷新使用时间
	 * 
	 * @param file
	 */
	public void update(SFile file) {
		String sql = "update SFILE set vid = ?,fpath = ? , vname = ?, vtype = ?, remark = ?, grade =?, hit = ?,FILENAME = ?,USETIME = ?  WHERE id = ?";
		String usetime = new SimpleDateFormat("yyyyMMdd").format(new Date());
		file.setUsetime(usetime);
		// FILENAME is recomputed from the path, so /a/b/photo.jpg gives photo; FILETYPE is not
		// written.
		Object[] params = { file.getVid(), file.getFpath(), file.getVname(),
				file.getVtype(), file.getRemark(), file.getGrade(),
				file.getHit(), Files.getNameWithoutExtension(file.getFpath()),
				usetime, file.getId() };
		try {
			DatabaseUtil.executeUpdate(sql, params);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) throws SQLException {
		long now = System.currentTimeMillis();
		// Times a full cache rebuild in milliseconds.
		SFileDao.getInstance().reset();;

		System.out.println(System.currentTimeMillis() - now);
	}
}
