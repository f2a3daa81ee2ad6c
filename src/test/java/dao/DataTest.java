/*
 * Tests the DAO classes and DatabaseUtil against the seeded H2 database that TestEnv.start makes
 * reachable. Helpers build dirs with tag rows, file paths into a dir as FileMoveDialog does, and
 * reduce results to strings, sets and maps so each assertion compares one value. SFileDao keeps a
 * static path-to-dirs map, dirsByPath, which saving files fills and which saveCache and readCache
 * write to and load from a cache file; cacheIds reduces it to dir ids. The database persists
 * across tests in the class; DatabaseUtil.main and initDatabase reseed it where a test needs known
 * contents.
 */
package dao;

import static java.util.Arrays.asList;
import static java.util.stream.Collectors.*;
import static org.junit.Assert.*;

import com.renlato.TestEnv;
import com.renlato.pojo.*;
import com.renlato.util.DatabaseUtil;
import com.renlato.util.DateUtils;
import com.renlato.util.FileUtil;
import com.renlato.util.ShellCommands;
import com.renlato.util.lucene.LuceneWork;

import java.net.ServerSocket;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.text.SimpleDateFormat;
import java.util.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class DataTest {

	static final DirDao DIRS = DirDao.getInstance();
	static final SFileDao FILES = SFileDao.getInstance();

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.start();
		DatabaseUtil.initDatabase();
	}

	/**
	 * Arguments are key, value pairs: exts("k1", "v1", "k2", "v2") gives two tags, and an odd
	 * count throws ArrayIndexOutOfBoundsException on the last key.
	 */
	static ArrayList<DirExt> exts(String... kv) {
		ArrayList<DirExt> list = new ArrayList<>();
		for (int i = 0; i < kv.length; i += 2) {
			DirExt e = new DirExt();
			e.setKeyname(kv[i]); e.setValueshow(kv[i + 1]);
			list.add(e);
		}
		return list;
	}

	public static Dir dir(String name, int vtype, String... kv) throws Exception {
		Dir d = new Dir();
		d.setName(name); d.setGrade(1); d.setRemark(""); d.setVtype(vtype);
		// Createtime and lastuse are both now, so new dirs fall into the current week of a time
		// query.
		d.setCreatetime(new Timestamp(System.currentTimeMillis())); d.setLastuse(d.getCreatetime());
		return DIRS.insert(d, exts(kv));
	}

	/** Saves like FileMoveDialog; returns what save() kept. Also used by LuceneWorkTest. */
	public static List<SFile> save(Dir d, String... paths) {
		List<SFile> list = new ArrayList<>();
		for (String p : paths) {
			SFile f = new SFile();
			f.setFpath(p); f.setFiletype(FileUtil.getFileType(p)); f.setRemark("");
			f.setVid(d.getId()); f.setVname(d.getName()); f.setVtype(d.getVtype());
			list.add(f);
		}
		// The tests rely on save removing refused entries from the list and giving kept ones their
		// ids, as the returned list is used for both.
		FILES.save(list);
		return list;
	}

	static List<String> tags(Dir d) {
		// One "key=value" string per tag in the order getPicext holds them, e.g. "年份=2021".
		return d.getPicext().stream().map(e -> e.getKeyname() + "=" + e.getValueshow()).collect(toList());
	}

	public static List<String> paths(List<SFile> files) {
		return files.stream().map(SFile::getFpath).collect(toList());
	}

	static Set<Object> set(Object... items) {
		return new HashSet<>(asList(items));
	}

	static Map<String, List<Integer>> cacheIds() {
		Map<String, List<Integer>> m = new HashMap<>();
		// Dirs are reduced to ids so comparisons do not depend on how Dir compares.
		SFileDao.dirsByPath.forEach((k, v) -> m.put(k, v.stream().map(Dir::getId).collect(toList())));
		return m;
	}

	@Test
	public void databaseMainRebuildsSectionsSamplesSettingAndIndex() throws Exception {
		// An extra dir with a file and DATA_REDO set to 1 are what DatabaseUtil.main must undo:
		// afterwards only the seeded rows remain, the file is gone, DATA_REDO is back to 0 and the
		// index finds a seeded dir.
		save(dir("extra", 0, "k", "v"), "/f/main/a.jpg");
		SettingDao.getInstance().update("DATA_REDO", "1");

		DatabaseUtil.main(new String[0]);

		// Each entry is vtype followed by name, e.g. "0图片系统卷": four sections and four samples.
		assertEquals(set("0图片系统卷", "1视频系统卷", "2漫画系列卷", "3演员系列卷", "0美女20岁系列图", "1大战淑女系列视频", "2中文全彩家教女友", "3秋月小町专辑"),
				DIRS.findAll().stream().map(d -> d.getVtype() + d.getName()).collect(toSet()));
		assertEquals(set("美女20岁系列图[身体局部=美胸, 行为艺术=性感舞姿, 系列美女=腿模]",
				"大战淑女系列视频[女演员身高=154-156, 女演员肤色=奶白, 影片情节=偷情, 影片场所=澡堂]",
				"中文全彩家教女友[剧情=可爱, 年份=2015年11月]", "秋月小町专辑[生 日=1993-03-23, 职 业=艾薇女优]"),
				DIRS.findAllWithExts().stream().map(d -> d.getName() + tags(d)).collect(toSet()));
		assertNull(FILES.findByPath("/f/main/a.jpg"));
		assertEquals("0", SettingDao.getInstance().findByKey("DATA_REDO").getH4value());
		assertTrue(LuceneWork.getIntance().queryDir(new String[] { "秋月小町专辑" }).stream()
				.anyMatch(c -> c.getDirName().equals("秋月小町专辑")));
	}

	@Test
	public void sfileMainWithNoRowsLeavesNoStalePathInCacheFile() throws Exception {
		DatabaseUtil.initDatabase(); // SFILE empty
		// A path with no SFILE row is written into the cache file, and after SFileDao.main and a
		// reload it must no longer be listed.
		SFileDao.dirsByPath.put("/f/empty/stale.jpg", new ArrayList<>(asList(dir("empty", 0, "k", "v"))));
		FILES.saveCache();

		SFileDao.main(new String[0]);

		SFileDao.dirsByPath.clear();
		FILES.readCache();
		assertFalse("cache file still lists a path no SFILE row holds", SFileDao.dirsByPath.containsKey("/f/empty/stale.jpg"));
	}

	@Test
	public void dirInsertFindUpdateAndReplaceExts() throws Exception {
		Dir d = dir("插入卷", 1, "导演", "张三", "年份", "2020");
		Dir found = DIRS.findById(d.getId());
		assertEquals("1插入卷[导演=张三, 年份=2020]", found.getVtype() + found.getName() + tags(found));

		found.setName("改名卷");
		found.setRemark("备注");
		DIRS.update(found);
		// replaceExts swaps the whole tag list, so 导演 goes and 年份 changes from 2020 to 2021.
		DIRS.replaceExts(exts("年份", "2021"), d.getId());
		Dir changed = DIRS.findById(d.getId());
		assertEquals("改名卷备注[年份=2021]", changed.getName() + changed.getRemark() + tags(changed));
		// Each new tag row carries the dir's id as vid.
		assertEquals(d.getId(), changed.getPicext().get(0).getVid());

		// a value longer than M_EXT holds fails the insert: the dir keeps the tags it had
		assertThrows(java.sql.SQLException.class, () -> DIRS.replaceExts(exts("简介", "长".repeat(101)), d.getId()));
		// The failing insert leaves the earlier tags in place, so the replacement happens as one
		// unit.
		assertEquals(asList("年份=2021"), tags(DIRS.findById(d.getId())));
	}

	@Test
	public void dirDeleteTakesItsFiles() throws Exception {
		Dir d = dir("del", 0, "k", "v");
		save(d, "/f/del/c.jpg");

		DIRS.delete(d.getId());

		assertNull(DIRS.findById(d.getId()));
		// findByVid gives null, not an empty list, once a dir has no files.
		assertNull(FILES.findByVid(d.getId()));
		assertFalse(DIRS.findAll().stream().anyMatch(x -> x.getId().equals(d.getId())));
	}

	@Test
	public void findAllAndFindAllWithExts() throws Exception {
		Dir a = dir("a", 3, "k1", "v1", "k2", "v2");
		Dir b = dir("b", 2, "k3", "v3");
		Dir bare = dir("bare", 0);
		// Replacing a's tags gives its new rows later positions than b's first row, and the direct
		// insert adds another b row after them, so each dir's tags are interleaved with the
		// other's.
		DIRS.replaceExts(exts("k4", "v4", "k5", "v5"), a.getId()); // a's tag rows now follow b's
		DatabaseUtil.executeUpdate("insert into M_EXT(vid,keyname,valueshow) values(?,?,?)",
				new Object[] { b.getId(), "k6", "v6" }); // and a row of b's follows a's

		List<Dir> all = DIRS.findAll();
		// Rows come back in non-decreasing vtype order.
		for (int i = 1; i < all.size(); i++)
			assertTrue("ordered by vtype", all.get(i - 1).getVtype() <= all.get(i).getVtype());

		Map<Integer, List<String>> withExts = new HashMap<>();
		for (Dir d : DIRS.findAllWithExts())
			assertNull("each dir once", withExts.put(d.getId(), tags(d)));
		assertEquals(asList("k4=v4", "k5=v5"), withExts.get(a.getId()));
		assertEquals(asList("k3=v3", "k6=v6"), withExts.get(b.getId()));
		// A dir with no tag rows is left out of findAllWithExts.
		assertFalse(withExts.containsKey(bare.getId()));
	}

	@Test
	public void findByTypeSplitsPicturesFromVideos() throws Exception {
		// vtypes 2 and 3 appear in both lists, while 0 and 1 each appear only for their own type.
		assertEquals(set(0, 2, 3), DIRS.findByType(0).stream().map(Dir::getVtype).collect(toSet()));
		assertEquals(set(1, 2, 3), DIRS.findByType(1).stream().map(Dir::getVtype).collect(toSet()));
	}

	@Test
	public void saveSkipsFileAlreadyInTheDirAndRefusesSixthDir() throws Exception {
		Dir d = dir("dup", 0, "k", "v");
		String path = "/f/shared/e.jpg";
		assertEquals(1, save(d, path).size());
		// Saving a path the dir already holds keeps nothing.
		assertTrue(save(d, path).isEmpty());
		assertEquals(1, FILES.findByVid(d.getId()).size());

		for (int i = 2; i <= 5; i++)
			assertEquals(1, save(dir("share" + i, 0, "k", "v"), path).size());
		assertEquals(5, SFileDao.dirsByPath.get(path).size());
		// Five dirs may share one path; the sixth save is refused and the row count stays 5.
		assertTrue(save(dir("sixth", 0, "k", "v"), path).isEmpty());
		assertEquals(5, FILES.findByPath(path).size());
	}

	@Test
	public void findByVidNewestFirstAndPagesByType() throws Exception {
		Dir d = dir("page", 0, "k", "v");
		// Seven paths saved in this order, five pictures and two videos.
		save(d, "/p/0.jpg", "/v/0.mp4", "/p/1.jpg", "/p/2.jpg", "/v/1.mp4", "/p/3.jpg", "/p/4.jpg");

		List<String> all = paths(FILES.findByVid(d.getId()));
		// Newest first: the last picture saved comes first and the first saved comes seventh.
		assertEquals(asList("/p/4.jpg", "/p/0.jpg"), asList(all.get(0), all.get(6)));
		// The third argument skips and the fourth limits: pictures newest first are 4, 3, 2, 1, 0;
		// skipping 1 and taking 2 gives 3 and 2, and skipping 4 leaves only 0.
		assertEquals(asList("/p/3.jpg", "/p/2.jpg"), paths(FILES.findByVidAndTypePage(d.getId(), 0, 1, 2)));
		assertEquals(asList("/p/0.jpg"), paths(FILES.findByVidAndTypePage(d.getId(), 0, 4, 10)));
		assertEquals(asList("/v/1.mp4", "/v/0.mp4"), paths(FILES.findByVidAndTypePage(d.getId(), 1, 0, 10)));
	}

	@Test
	public void updateRemarkThenDelete() throws Exception {
		Dir d = dir("remark", 0, "k", "v");
		SFile f = save(d, "/f/upd/Holiday.jpg").get(0);
		f.setRemark("海边");
		FILES.update(f);
		SFile stored = FILES.findById(f.getId());
		assertEquals("海边", stored.getRemark());
		// save stores the filename as the path's last part without its extension, and usetime as
		// today in yyyyMMdd.
		assertEquals("Holiday", stored.getFilename());
		assertEquals(new SimpleDateFormat("yyyyMMdd").format(new Date()), stored.getUsetime());

		FILES.delete(stored);
		assertNull(FILES.findByVidAndPath(d.getId(), "/f/upd/Holiday.jpg"));
	}

	@Test
	public void pathCacheSurvivesSaveAndReadAndMainRebuildsItFromRows() throws Exception {
		Dir d = dir("cache", 1, "k", "v");
		save(d, "/f/cache/f.mp4");
		FILES.saveCache();
		Map<String, List<Integer>> before = cacheIds();
		SFileDao.dirsByPath.clear();
		// Writing the cache file and reading it back after clearing the map must reproduce the
		// same path-to-ids map.
		FILES.readCache();
		assertEquals(before, cacheIds());

		SFileDao.dirsByPath.put("/f/cache/stale.jpg", new ArrayList<>(asList(d)));
		FILES.saveCache();
		SFileDao.main(new String[0]);
		SFileDao.dirsByPath.clear();
		FILES.readCache();
		assertFalse(SFileDao.dirsByPath.containsKey("/f/cache/stale.jpg"));
		assertEquals(asList(d.getId()), cacheIds().get("/f/cache/f.mp4"));
	}

	@Test
	public void batchUpdateRunsEveryRow() throws Exception {
		ArrayList<Object[]> rows = new ArrayList<>(asList(new Object[] { "BATCH_A", "a" }, new Object[] { "BATCH_B", "b" }));
		// The returned count is 2, one per row in the batch.
		assertEquals(2, DatabaseUtil.executeBatchUpdate("insert into H4SYS(H4KEY,H4VALUE) values(?,?)", rows));
		assertEquals("a", SettingDao.getInstance().findByKey("BATCH_A").getH4value());
	}

	@Test
	public void weekDayIndexRunsFromMondayInAMondayFirstLocale() {
		Locale locale = Locale.getDefault();
		// In the GERMANY locale weeks start on Monday, so the index must match the ISO day value,
		// 1 for Monday to 7 for Sunday; the finally restores the locale for other tests.
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals(LocalDate.now().getDayOfWeek().getValue(), DateUtils.currentWeekDayIndex());
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void listPortPidsMatchesTheWholePort() throws Exception {
		String self = String.valueOf(ProcessHandle.current().pid());
		// Port 0 lets the system pick a free port, which this process then holds open.
		try (ServerSocket socket = new ServerSocket(0)) {
			int port = socket.getLocalPort();
			assertTrue(ShellCommands.listPortPids(port).contains(self));
			// port / 10 drops the last digit, e.g. 54321 gives 5432, which must not match 54321 by
			// its leading digits.
			assertFalse("listed for the port its digits begin with", ShellCommands.listPortPids(port / 10).contains(self));
		}
	}
}
