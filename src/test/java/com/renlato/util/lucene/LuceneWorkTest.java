/*
 * Tests LuceneWork's search index against the H2 database that DatabaseUtil.initDatabase seeds
 * with sample dirs. setUp files two pictures into the seeded picture dir and one video into the
 * seeded video dir, then waits, because the index is updated on another thread. The tests query by
 * keyword (type 0 pictures, type 1 videos), by the week ending on a date, and by dir. find, dirIds
 * and dated turn results into paths, ids or names so assertions compare plain lists. The static
 * LuceneWork instance and the saved files are shared by all tests, so index changes a test makes
 * stay for later tests unless it rebuilds.
 */
package com.renlato.util.lucene;

import static dao.DataTest.*;
import static java.util.Arrays.asList;
import static java.util.stream.Collectors.*;
import static org.junit.Assert.*;

import com.renlato.MainController;
import com.renlato.TestEnv;
import com.renlato.pojo.*;
import com.renlato.util.DatabaseUtil;
import dao.DirDao;
import dao.SFileDao;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.*;
import java.util.function.BooleanSupplier;

import org.junit.BeforeClass;
import org.junit.Test;

public class LuceneWorkTest {

	static final LuceneWork LW = LuceneWork.getIntance();
	static SFile sunset, harbour, river;

	@BeforeClass
	public static void setUp() throws Exception {
		TestEnv.start();
		DatabaseUtil.initDatabase();
		// save hands back the files it kept, in path order, so index 0 is the sunset file and
		// index 1 the harbour file.
		List<SFile> both = save(sample("美女20岁系列图"), "/f/idx/sunsetalpha.jpg", "/f/idx/harbourbeta.jpg");
		sunset = both.get(0);
		harbour = both.get(1);
		river = save(sample("大战淑女系列视频"), "/f/idx/rivergamma.mp4").get(0);
		// Keywords are ORed, so the two-keyword picture query reaches size 2 only once both files
		// are indexed.
		await(() -> find(0, "sunsetalpha", "harbourbeta").size() == 2 && find(1, "rivergamma").size() == 1);
	}

	static Dir sample(String name) throws Exception {
		// get() throws NoSuchElementException if initDatabase did not seed a dir with this name.
		return DirDao.getInstance().findAll().stream().filter(d -> d.getName().equals(name)).findFirst().get();
	}

	/** Waits up to 10 s for an index job on another thread. */
	static void await(BooleanSupplier cond) throws InterruptedException {
		// 100 tries of 100 ms give the 10 s; the loop stops early once the condition holds, and
		// the assert re-checks it so a timeout fails the test.
		for (int i = 0; i < 100 && !cond.getAsBoolean(); i++) Thread.sleep(100);
		assertTrue("timed out", cond.getAsBoolean());
	}

	static List<String> find(int type, String... keywords) {
		return paths(LW.queryFile(keywords, type));
	}

	static List<Integer> dirIds(String keyword) {
		return LW.queryDir(new String[] { keyword }).stream().map(Dircell::getDirId).collect(toList());
	}

	/** Names of the dirs (type 2) or paths of the files found for the week ending today + plusDays. */
	static List<String> dated(int plusDays, int type) {
		// queryTimeFile takes the end day as dd/MM/yyyy and leaves its hits in LuceneWork's result
		// fields rather than returning them; plusDays 6 gives the day six days ahead.
		LW.queryTimeFile(LocalDate.now().plusDays(plusDays).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")), type);
		return type == 2 ? LW.getResult_dir().stream().map(Dircell::getDirName).collect(toList()) : paths(LW.getResult_file());
	}

	@Test
	public void deleteFileIndexRemovesEntryAndMainRebuildsIt() throws Exception {
		// Both files stay in the database and only leave the index, so main can restore them from
		// the rows.
		LW.deleteFileIndex(sunset);
		LW.deleteFileIndex(river);
		assertEquals(asList(), find(0, "sunsetalpha"));
		assertEquals(asList(), find(1, "rivergamma"));

		LuceneWork.main(new String[0]);

		assertEquals(asList(sunset.getFpath()), find(0, "sunsetalpha"));
		assertEquals(asList(river.getFpath()), find(1, "rivergamma"));
	}

	@Test(timeout = 20000)
	public void createIndexKeepsOnlyWhatTheDatabaseHolds() throws Exception {
		// A file object returned by a query is reused and given id 99999, a new path and an old
		// usetime.
		SFile ghost = LW.queryFile(new String[] { "sunsetalpha" }, 0).get(0); // given an id and path no SFILE row has
		ghost.setId(99999); ghost.setFpath("/f/idx/ghostomega.jpg"); ghost.setUsetime("20200101");
		// updateFileIndex puts the ghost into the index even though no SFILE row backs it.
		LW.updateFileIndex(ghost);
		assertEquals(1, find(0, "ghostomega").size());
		SFile plain = save(sample("美女20岁系列图"), "/f/idx/plainepsilon.jpg").get(0);
		// A null remark is stored, and createIndex must still index this file.
		plain.setRemark(null); // a file without a remark
		SFileDao.getInstance().update(plain);

		// createIndex rebuilds from the database: the ghost disappears while every stored file
		// stays findable.
		LW.createIndex();

		assertEquals(asList(), find(0, "ghostomega"));
		assertEquals(2, find(0, "sunsetalpha", "harbourbeta").size());
		assertEquals(asList(plain.getFpath()), find(0, "plainepsilon"));
	}

	@Test
	public void queryFileOrsKeywordsAndMatchesDirTags() {
		List<String> both = asList(sunset.getFpath(), harbour.getFpath());
		assertEquals(new HashSet<>(both), new HashSet<>(find(0, "sunsetalpha", "harbourbeta")));
		assertEquals(asList(river.getFpath()), find(1, "rivergamma"));
		assertEquals(asList(), find(1, "sunsetalpha"));
		// 腿模 is a tag value of the seeded picture dir, so files match the tags of their dir as
		// well as their own text.
		assertTrue(find(0, "腿模").containsAll(both)); // a tag of the picture dir
		assertEquals(asList(), find(0, "", "sunsetalpha")); // empty first keyword
	}

	@Test
	public void queryTimeFileCoversTheDayAndSixDaysBefore() {
		List<String> both = asList(sunset.getFpath(), harbour.getFpath());
		// Today and today plus six both include files used today; plus seven and minus one do not,
		// so the window is the given day and the six days before it.
		assertTrue(dated(0, 0).containsAll(both));
		assertTrue(dated(6, 0).containsAll(both));
		assertEquals(asList(), dated(7, 0)); // right after a search with hits: none carried over
		assertEquals(asList(), dated(-1, 0));
		assertEquals(asList(river.getFpath()), dated(0, 1));
	}

	@Test
	public void queryTimeFileForDirsFollowsLastuseAfterUpdateDirIndex() throws Exception {
		// The four seeded dirs are expected in the week ending today.
		assertTrue(dated(0, 2).containsAll(asList("美女20岁系列图", "大战淑女系列视频", "中文全彩家教女友", "秋月小町专辑")));

		Dir comic = DirDao.getInstance().findById(sample("中文全彩家教女友").getId());
		// Moving lastuse ten days back and refreshing the dir's index entry makes the dir show up
		// only in the week ending ten days ago.
		comic.setLastuse(Timestamp.valueOf(LocalDateTime.now().minusDays(10)));
		DirDao.getInstance().update(comic);
		LW.updateDirIndex(comic);

		assertFalse(dated(0, 2).contains("中文全彩家教女友"));
		assertEquals(asList("中文全彩家教女友"), dated(-10, 2));
	}

	@Test
	public void updateFileIndexMakesNewRemarkSearchable() throws Exception {
		SFile noId = save(sample("美女20岁系列图"), "/f/idx/noidzeta.jpg").get(0);
		MainController.executor.submit(() -> null).get(); // its own index update is done
		noId.setId(null); // a failed index update leaves the index writable
		// An index update that throws on a null id must not stop the later updates from working.
		assertThrows(NullPointerException.class, () -> LW.updateFileIndex(noId));
		harbour.setRemark("lighthousedelta");
		SFileDao.getInstance().update(harbour);
		LW.updateFileIndex(harbour);

		assertEquals(asList(harbour.getFpath()), find(0, "lighthousedelta"));
		assertEquals(1, find(0, "harbourbeta").size()); // replaced, not added twice
	}

	@Test
	public void insertIndexesDirAndDeleteDirIndexRemovesIt() throws Exception {
		// DataTest.dir inserts the dir with one tag; the insert indexes it on another thread,
		// hence the await.
		Dir d = dir("towerzeta", 0, "k", "v");
		await(() -> dirIds("towerzeta").contains(d.getId()));
		LW.deleteDirIndex(d);
		assertFalse(dirIds("towerzeta").contains(d.getId()));
	}

	@Test
	public void insertedDirIsFoundByItsTag() throws Exception {
		Dir d = dir("beaconiota", 0, "beaconkey", "beaconkappa");
		await(() -> dirIds("beaconiota").contains(d.getId()));
		// The search is by the tag value alone, not by the dir name.
		assertTrue("tag value of a newly inserted dir is searchable", dirIds("beaconkappa").contains(d.getId()));
	}
}
