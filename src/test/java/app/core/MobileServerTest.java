/*
 * Integration tests that start the servers through ServerFixture, seed the database, and call each
 * mobile endpoint over HTTP. Answers are checked against files, database rows and the search
 * index. setUp places kitten (a 64x48 JPEG with a stored thumb), large (a 1600x1200 PNG) and
 * twenty copies of kitten in the picture template. It places clip and gone in the video template.
 * Index updates are asynchronous, so a test that changes the index calls flushIndex before
 * searching.
 */
package app.core;

import static app.core.ServerFixture.*;
import static org.junit.Assert.*;

import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.*;

import com.google.gson.*;
import com.renlato.*;
import com.renlato.pojo.*;
import com.renlato.util.*;
import com.renlato.util.lucene.*;

import dao.*;

public class MobileServerTest {

	/**
	 * Set in setUp and shared by every test, so a test may see remarks changed by an earlier one.
	 */
	static SFile kitten, large, clip, gone;
	static List<Integer> picIds = new ArrayList<>();
	static Dir pd, vd;
	/**
	 * thumb is arbitrary content, so a match proves the stored file was sent rather than a picture
	 * made on the fly; loadErr holds the expected error picture.
	 */
	static byte[] thumb = "a thumb".getBytes(), loadErr;

	@BeforeClass
	public static void setUp() throws Exception {
		start();
		DatabaseUtil.initDatabase();
		// Templates are found by name in the seeded data; toMap throws if two templates share a
		// name.
		Map<String, Dir> dirs = DirDao.getInstance().findAll().stream().collect(Collectors.toMap(Dir::getName, d -> d));
		pd = dirs.get("美女20岁系列图");
		vd = dirs.get("大战淑女系列视频");
		File small = picture("kitten.jpg", 64, 48, "jpg");
		// large must exceed 900x700 for the scaling test, and its remark "noise" is what
		// remarkWithoutTextChangesNothing expects to survive.
		List<SFile> pics = new ArrayList<>(List.of(kitten = row(pd, small), large = row(pd, picture("large.png", 1600, 1200, "png"))));
		large.setRemark("noise");
		for (int i = 1; i <= 20; i++) {
			// Twenty copies bring the picture template to 22 rows, so the list test sees one full
			// page of 20 and a second page of 2.
			pics.add(row(pd, Files.copy(small.toPath(), file("p" + i + ".jpg").toPath()).toFile()));
		}
		SFileDao.getInstance().save(pics);
		pics.forEach(f -> picIds.add(f.getId()));
		// gone is saved in the video template with a picture path, and the pic test expects the
		// load-error picture for it.
		SFileDao.getInstance().save(new ArrayList<>(List.of(clip = row(vd, video("clip.mp4")), gone = row(vd, file("gone.jpg")))));
		// The directory name is the absolute hash of kitten's parent folder. It must match where
		// the server looks, since the thumbnail test expects these exact bytes back.
		File thumbs = new File(AppConfig.baseDir + "/res/thumbs/" + Math.abs(small.getParentFile().hashCode()));
		thumbs.mkdirs();
		// deleteOnExit runs in reverse order of registration, so the file is deleted before its
		// directory.
		thumbs.deleteOnExit();
		File t = new File(thumbs, "kitten.jpg");
		t.deleteOnExit();
		Files.write(t.toPath(), thumb);
		loadErr = bytes(AppConfig.baseDir + "/package/windows/load_err_200.png");
		// Waits for the index updates queued by the saves before any test searches.
		flushIndex();
	}

	static SFile row(Dir d, File f) {
		SFile s = new SFile();
		s.setVid(d.getId());
		s.setVname(d.getName());
		s.setVtype(d.getVtype());
		s.setFpath(f.getPath());
		s.setRemark("");
		s.setFiletype(FileUtil.getFileType(f.getPath()));
		return s;
	}

	static byte[] bytes(String path) throws IOException {
		return Files.readAllBytes(new File(path).toPath());
	}

	/** Index updates run on this one-thread executor: a later task waits for them. */
	static void flushIndex() throws Exception {
		// Fails with TimeoutException if queued index work takes longer than 10 seconds.
		MainController.executor.submit(() -> {}).get(10, TimeUnit.SECONDS);
	}

	static byte[] get(String path, String body) throws Exception {
		Res r = call(MOBILE + path, body);
		// The path is the assertion message, so a failure names the endpoint.
		assertEquals(path, 200, r.code);
		return r.body;
	}

	static byte[] get(String path) throws Exception {
		return get(path, null);
	}

	static JsonObject json(String path, String body) throws Exception {
		return JsonParser.parseString(new String(get(path, body), "UTF-8")).getAsJsonObject();
	}

	static List<Integer> ids(JsonObject o) {
		List<Integer> ids = new ArrayList<>();
		// c1 is the response's file list, and only the ids are compared.
		o.getAsJsonArray("c1").forEach(e -> ids.add(e.getAsJsonObject().get("id").getAsInt()));
		return ids;
	}

	static List<Integer> search(int type, String key) throws Exception {
		// The key is URL-encoded so Chinese tags and spaces survive the form body.
		return ids(json("/search", "filetype=" + type + "&key=" + URLEncoder.encode(key, "UTF-8")));
	}

	static List<Integer> list(int type, int page, int fid) throws Exception {
		return ids(json("/list/" + type, "page=" + page + "&fid=" + fid));
	}

	@Test
	public void testAnswersOk() throws Exception {
		assertEquals("{\"status\":\"ok\"}", new String(get("/test")));
	}

	@Test
	public void searchFindsIndexedFilesOfTheAskedType() throws Exception {
		assertEquals(List.of(kitten.getId()), search(0, "kitten"));
		assertEquals(List.of(clip.getId()), search(1, "clip"));
		assertEquals(List.of(), search(0, "clip"));
		// All 22 pictures match through their template's tag rather than their own text; sets are
		// compared because order is not asserted.
		assertEquals("by the dir's tag", new HashSet<>(picIds), new HashSet<>(search(0, "腿模")));
		// An empty key yields no results rather than every file.
		assertEquals("empty key", List.of(), search(0, ""));
	}

	@Test
	public void listPagesTwentyNewestFirstOfTheDirAndFiletype() throws Exception {
		List<Integer> desc = new ArrayList<>(picIds);
		// Newest first is checked as highest id first: page 1 holds the top 20 ids and page 2 the
		// remaining 2.
		desc.sort(Comparator.reverseOrder());
		assertEquals(desc.subList(0, 20), list(0, 1, pd.getId()));
		assertEquals(desc.subList(20, 22), list(0, 2, pd.getId()));
		assertEquals(List.of(clip.getId()), list(1, 1, vd.getId()));
		// The picture template has no rows of filetype 1, so its video page is empty.
		assertEquals(List.of(), list(1, 1, pd.getId()));
	}

	@Test
	public void classifyGroupsDirsByTypeWithoutSectionDirs() throws Exception {
		JsonObject o = json("/classify", null);
		String got = "";
		for (int i = 1; i <= 4; i++) {
			for (JsonElement e : o.getAsJsonArray("c" + i)) {
				got += " c" + i + ":" + e.getAsJsonObject().get("name").getAsString();
			}
		}
		// Each of c1 to c4 holds exactly one seeded template, in that order.
		assertEquals(" c1:美女20岁系列图 c2:大战淑女系列视频 c3:中文全彩家教女友 c4:秋月小町专辑", got);
	}

	@Test
	public void remarkUpdatesDatabaseAndVideoIndex() throws Exception {
		// The remark arrives in the query string. The database change is visible at once, but the
		// index change only after flushIndex.
		assertEquals("{\"status\":\"ok\"}", new String(get("/remark?remark=sunny&fileId=" + clip.getId())));
		assertEquals("sunny", SFileDao.getInstance().findById(clip.getId()).getRemark());
		flushIndex();
		assertEquals(List.of(clip.getId()), search(1, "sunny"));
	}

	@Test
	public void remarkOnPictureReachesThePictureIndex() throws Exception {
		get("/remark?remark=fluffy&fileId=" + kitten.getId());
		flushIndex();
		// Both searches go into one string, so a failure shows which index the remark reached.
		assertEquals("found by the new remark", "pictures " + List.of(kitten.getId()) + ", videos []",
				"pictures " + search(0, "fluffy") + ", videos " + search(1, "fluffy"));
	}

	@Test
	public void remarkWithoutTextChangesNothing() throws Exception {
		get("/remark?remark=&fileId=" + large.getId());
		get("/remark?fileId=" + large.getId());
		// Neither an empty remark nor a missing one changes the stored remark.
		assertEquals("noise", SFileDao.getInstance().findById(large.getId()).getRemark());
	}

	@Test
	public void unknownFileIdAnswers500() throws Exception {
		// 999999 is taken to be no saved id, and every endpoint listed must answer 500 for it.
		for (String p : new String[] { "/vedio/", "/thumbnail/", "/pic/", "/vedioshow/", "/remark?remark=x&fileId=" }) {
			assertEquals(p, 500, call(MOBILE + p + 999999, null).code);
		}
	}

	@Test
	public void vedioLinkIsServedByTheWifiServer() throws Exception {
		// The path arrives URL-encoded in the JSON. Once decoded, it must point at the wifi
		// server's /smb= route with the raw file path, and fetching it must return the file's
		// bytes.
		String link = URLDecoder.decode(json("/vedio/" + clip.getId(), null).get("path").getAsString(), "UTF-8");
		assertEquals(wifi() + "/smb=" + clip.getFpath(), link);
		assertArrayEquals(bytes(clip.getFpath()), call(link, null).body);
	}

	@Test
	public void thumbnailIsTheStoredThumbOrTheLoadErrorPicture() throws Exception {
		assertArrayEquals(thumb, get("/thumbnail/" + kitten.getId()));
		// large has no stored thumb, so the load-error picture comes back.
		assertArrayEquals(loadErr, get("/thumbnail/" + large.getId()));
	}

	@Test
	public void picSendsSmallPictureAsIsAndMissingOneAsLoadError() throws Exception {
		// kitten is within 900x700, so its bytes are sent unchanged.
		assertArrayEquals(bytes(kitten.getFpath()), get("/pic/" + kitten.getId()));
		assertArrayEquals(loadErr, get("/pic/" + gone.getId()));
	}

	@Test
	public void picScalesLargePictureToFit900x700() throws Exception {
		byte[] b = get("/pic/" + large.getId());
		// The answer starts with the JPEG start marker FF D8 even though the source was a PNG.
		// 1600x1200 scaled by min(900/1600, 700/1200) = 0.5625 gives 900x675.
		assertEquals("JPEG", 0xFFD8, ((b[0] & 0xFF) << 8) | (b[1] & 0xFF));
		java.awt.image.BufferedImage im = ImageIO.read(new ByteArrayInputStream(b));
		assertEquals("900x675", im.getWidth() + "x" + im.getHeight());
	}

	@Test
	public void vedioshowStreamsTheVideo() throws Exception {
		Res r = call(MOBILE + "/vedioshow/" + clip.getId(), null);
		assertEquals("video/*", r.type);
		// The reported length must equal the file size, and the body must be the whole file.
		assertEquals(new File(clip.getFpath()).length(), r.length);
		assertArrayEquals(bytes(clip.getFpath()), r.body);
	}

	@Test
	public void notificationRebuildsCacheAndIndexWhileBusy() throws Exception {
		List<Boolean> busy = Collections.synchronizedList(new ArrayList<>());
		// Records every change of the busy flag; the list is synchronized because it is read here
		// while the flag may change on another thread.
		AppConfig.getInstance().busyProperty().addListener((o, was, now) -> busy.add(now));
		// Clearing the path cache and removing kitten's index entry gives the rebuild something
		// observable to restore.
		SFileDao.dirsByPath.clear();
		LuceneWork.getIntance().deleteFileIndex(kitten);
		assertEquals(List.of(), search(0, "kitten"));
		// The endpoint answers "false" at once, and the rebuild goes on after the answer.
		assertEquals("false", new String(get("/notification")));
		// Polls for up to 150 × 100 ms = 15 s for the flag to go up and back down.
		for (int i = 0; i < 150 && busy.size() < 2; i++) {
			Thread.sleep(100);
		}
		// Exactly one busy period is expected: true when the rebuild starts and false when it
		// ends.
		assertEquals(List.of(true, false), busy);
		assertTrue(SFileDao.dirsByPath.containsKey(kitten.getFpath()));
		assertEquals(List.of(kitten.getId()), search(0, "kitten"));
	}
}
