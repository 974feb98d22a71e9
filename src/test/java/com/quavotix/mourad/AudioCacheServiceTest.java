/*
 * Tests AudioCacheService under Robolectric against a loopback HTTP server that serves two audio
 * files and an HTML page. setUp starts the server, makes AsyncTask work run inline, creates the
 * service and records its broadcasts by action. Tests drive the service through direct calls,
 * through onStartCommand intents and through the bound API. They run queued started work with
 * TestServices helpers, then check files on disk, item states, the notification and the order of
 * broadcasts. Cache maps are also held in a registry keyed by file name, which some tests clear
 * with putCache to act as a fresh process.
 */
package com.quavotix.mourad;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * The service's broadcast actions are this prefix plus a suffix, and recordings are matched
	 * against the full names.
	 */
	private static final String PREFIX = "com.quavotix.mourad.AudioCache.broadcast.";
	private static final byte[] AUDIO_A = "first audio file".getBytes();
	private static final byte[] AUDIO_B = new byte[20000];

	private HttpServer server;
	private String baseUrl;
	private Application app;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and binding to loopback keeps the server local.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		serve("/a.mp3", "audio/mpeg", AUDIO_A);
		serve("/b/b.mp3", "audio/mpeg", AUDIO_B);
		// The name ends in .mp3 but the content type is HTML, so a download of it is expected to
		// fail.
		serve("/page.mp3", "text/html; charset=utf-8", "<html></html>".getBytes());
		server.start();
		// Uses the port actually bound, because it is picked at start.
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
		app = RuntimeEnvironment.getApplication();
		TestServices.resetBroadcasts();
		// FileDeleteTask runs its delete at once; its result still comes through the main looper.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// create() runs only onCreate, so tests send their own start commands.
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
		broadcasts = TestServices.record(PREFIX + "DOWNLOADING", PREFIX + "DOWNLOADED", PREFIX + "STATUS_CHANGE",
			PREFIX + "SAVED", PREFIX + "LOADED", PREFIX + "ERROR", PREFIX + "DELETED", PREFIX + "ALREADY_IN_CACHE");
	}

	@After
	public void tearDown() {
		server.stop(0);
		// Puts back the normal AsyncTask executor so the inline one from setUp does not reach
		// other tests.
		ShadowPausedAsyncTask.reset();
	}

	/**
	 * Every registered path always answers 200 with a fixed body, and any other path gets the
	 * server's 404.
	 */
	private void serve(String path, String type, byte[] body) {
		server.createContext(path, exchange -> {
			exchange.getResponseHeaders().set("Content-Type", type);
			// Sending the exact length lets the downloader know the full size, which the progress
			// maximum later checks.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
	}

	private List<String> actions() {
		return TestServices.actions(broadcasts);
	}

	/**
	 * Gives key a cached file in the current map, as a finished download leaves it.
	 */
	private File cachedFile(String key, String fileName) throws Exception {
		// The file name is set first, because getPath resolves it in the current map's cache
		// directory.
		service.currentCache.setFileName(key, fileName);
		File file = new File(service.getPath(key));
		// The cache directory may not exist yet in a fresh test environment.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), AUDIO_A);
		service.setCached(key, true);
		return file;
	}

	@Test
	public void selectCacheLoadsTheSavedItemsOrBroadcastsAnError() throws Exception {
		AudioCacheMap saved = new AudioCacheMap(10, null);
		saved.setCached("http://example.com/a.mp3", true);
		saved.write(app, "select.cache");

		service.selectCache("select.cache", false);
		// The load runs as started work, so the item is only present after it runs.
		TestServices.runStarted();
		assertTrue(service.isCached("http://example.com/a.mp3"));
		assertTrue(actions().contains(PREFIX + "LOADED"));

		broadcasts.clear();
		// A missing file broadcasts only ERROR, and the earlier map's item is no longer there.
		service.selectCache("missing.cache", false);
		TestServices.runStarted();
		assertFalse(service.containsItem("http://example.com/a.mp3"));
		assertEquals(List.of(PREFIX + "ERROR"), actions());
	}

	@Test
	public void downloadsFetchTheFilesShowProgressAndSaveTheMap() throws Exception {
		// Selecting a map first gives downloads a current map to record into, and the clear drops
		// that load's broadcasts.
		service.selectCache("downloads.cache", false);
		TestServices.runStarted();
		broadcasts.clear();
		String urlA = baseUrl + "/a.mp3";
		String urlB = baseUrl + "/b/b.mp3";

		// Both calls return true once queued, but only the first download runs at the next step.
		assertTrue(service.download(urlA, false, false, null));
		assertTrue(service.download(urlB, false, false, null));
		TestServices.runNextStarted();
		Notification notification = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
			.getNotification(R.id.audio_download_notification);
		// After the first download alone the notification shows full progress: 16 of 16 bytes, the
		// length of "first audio file".
		assertEquals(AUDIO_A.length, notification.extras.getInt(Notification.EXTRA_PROGRESS));
		assertEquals(AUDIO_A.length, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
		assertEquals("a.mp3", String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TEXT)));
		// Runs the rest of the queued work, which is the second download and then the save.
		TestServices.runStarted();

		assertArrayEquals(AUDIO_A, Files.readAllBytes(new File(service.getPath(urlA)).toPath()));
		assertArrayEquals(AUDIO_B, Files.readAllBytes(new File(service.getPath(urlB)).toPath()));
		// The path is the cache directory plus the file name, so the /b/ folder of the URL is not
		// kept.
		assertEquals(new File(service.getCacheDirectory(), service.getFileName(urlB)).getPath(), service.getPath(urlB));
		for (String url : new String[] {urlA, urlB}) {
			assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
			assertTrue(service.isCached(url));
		}
		assertTrue(actions().containsAll(List.of(PREFIX + "DOWNLOADING", PREFIX + "STATUS_CHANGE", PREFIX + "DOWNLOADED")));
		// SAVED comes last, so the map is written only after both downloads finish.
		assertEquals(PREFIX + "SAVED", actions().get(actions().size() - 1));
		// Reading the file back shows the save reached disk, not just memory.
		assertTrue(AudioCacheMap.read(app, "downloads.cache").isCached(urlB));
	}

	@Test
	public void downloadAnswersCachedEmptyAndUnacceptableKeys() throws Exception {
		service.selectCache("answers.cache", false);
		String cachedUrl = baseUrl + "/a.mp3";
		cachedFile(cachedUrl, "a.mp3");
		broadcasts.clear();

		// An already cached key still returns true but only broadcasts ALREADY_IN_CACHE, which
		// idle delivers.
		assertTrue(service.download(cachedUrl, false, false, null));
		TestServices.idle();
		assertEquals(PREFIX + "ALREADY_IN_CACHE", broadcasts.get(broadcasts.size() - 1).getAction());
		// An empty key is refused at once.
		assertFalse(service.download("", false, false, null));

		String pageUrl = baseUrl + "/page.mp3";
		// The HTML reply is rejected: an ERROR broadcast, ERROR status, no file left behind and
		// the foreground state ended.
		assertTrue(service.enqueueDownload(pageUrl));
		TestServices.runStarted();
		assertTrue(actions().contains(PREFIX + "ERROR"));
		assertEquals(CacheItem.Status.ERROR, service.getItem(pageUrl).status);
		assertFalse(new File(service.getPath(pageUrl)).exists());
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String key = "http://example.com/d.mp3";
		File file = cachedFile(key, "d.mp3");

		// Start id 1 stands for the first start request.
		service.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.DELETE")
			.putExtra("com.quavotix.mourad.extra.FROM_URI", key), 0, 1);
		// The delete ran inline, but its result still needs the main looper to be idled.
		TestServices.idle();
		assertFalse(file.exists());
		assertFalse(service.isCached(key));
		assertEquals(key, broadcasts.get(broadcasts.size() - 1).getStringExtra("com.quavotix.mourad.extra.FROM_URI"));
		assertEquals(PREFIX + "DELETED", broadcasts.get(broadcasts.size() - 1).getAction());

		// With the file and the cached flag already gone, a second delete returns false.
		assertFalse(service.deleteCachedFile(key));
	}

	@Test
	public void aSavedCacheIsLoadedByANewInstance() throws Exception {
		service.selectCache("saved.cache", false);
		TestServices.runStarted();
		// A partial progress with CANCELLED status must survive a save and a reload.
		service.setProgressStatus("http://example.com/s.mp3", 40, CacheItem.Status.CANCELLED);
		service.setCached("http://example.com/t.mp3", true);

		// Without ONLY_IF_CHANGED a save is always started.
		service.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.SAVE_CACHE"), 0, 1);
		TestServices.runStarted();
		assertEquals(PREFIX + "SAVED", actions().get(actions().size() - 1));
		service.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.SAVE_CACHE")
			.putExtra("com.quavotix.mourad.extra.ONLY_IF_CHANGED", true), 0, 2);
		// Nothing changed since the last save, so ONLY_IF_CHANGED starts no work.
		assertFalse(TestServices.runNextStarted());

		// Lets the clock move past the last save, so the following change counts as newer.
		Thread.sleep(2);
		service.setStatus("http://example.com/t.mp3", CacheItem.Status.DOWNLOADED);
		service.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.SAVE_CACHE")
			.putExtra("com.quavotix.mourad.extra.ONLY_IF_CHANGED", true), 0, 3);
		// The status change makes the conditional save run this time.
		assertTrue(TestServices.runNextStarted());
		controller.destroy();
		// Runs any work still queued after the service is destroyed.
		TestServices.runStarted();
		// Forgets the map in memory, as a new process would.
		AudioCacheService.putCache("saved.cache", null);

		// A second instance has to read the map from the file, since the registry entry was
		// cleared.
		AudioCacheService second = Robolectric.buildService(AudioCacheService.class).create().get();
		second.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.LOAD_CACHE")
			.putExtra("com.quavotix.mourad.extra.FILENAME", "saved.cache"), 0, 1);
		TestServices.runStarted();
		// A later load of that file, which is not the current one, runs again.
		AudioCacheService.putCache("saved.cache", null);
		second.onStartCommand(new Intent("com.quavotix.mourad.AudioCache.action.LOAD_CACHE")
			.putExtra("com.quavotix.mourad.extra.FILENAME", "saved.cache"), 0, 2);
		// runNextStarted returns true, so the second load did start work.
		assertTrue(TestServices.runNextStarted());
		// Makes the loaded map current, so the item reads below come from it.
		second.selectCache("saved.cache", false);
		CacheItem item = second.getItem("http://example.com/s.mp3");
		assertEquals(40, item.progress);
		assertEquals(CacheItem.Status.CANCELLED, item.status);
		assertEquals(CacheItem.Status.DOWNLOADED, second.getItem("http://example.com/t.mp3").status);
		assertTrue(second.isCached("http://example.com/t.mp3"));
	}

	@Test
	public void mergeAndDeleteTakesInAnOlderCacheFile() throws Exception {
		service.selectCache("current.cache", false);
		TestServices.runStarted();
		service.setStatus("http://example.com/current.mp3", CacheItem.Status.QUEUED);
		AudioCacheMap older = new AudioCacheMap(10, null);
		older.setCached("http://example.com/older.mp3", true);
		older.write(app, "older.cache");
		TestServices.idle();
		broadcasts.clear();

		// Runs the loader directly: it merges older.cache into the current map and deletes that
		// file.
		TestServices.run(AudioCacheLoader.class, new Intent(app, AudioCacheLoader.class)
			.putExtra("com.quavotix.mourad.extra.FILENAME", "older.cache")
			.putExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE", true));
		assertTrue(service.isCached("http://example.com/older.mp3"));
		assertTrue(service.containsItem("http://example.com/current.mp3"));
		// The merge leaves the current map object in place under its own name rather than swapping
		// in another.
		assertSame(service.currentCache, AudioCacheService.getCache("current.cache"));
		assertFalse(app.getFileStreamPath("older.cache").exists());
		// The deleted file is recorded in the service's preferences under "notfound_" plus its
		// name.
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_older.cache", false));
		// The merge broadcasts LOADED only once.
		assertEquals(List.of(PREFIX + "LOADED"), actions());
	}

	@Test
	public void aDownloadForAnOlderCacheFileIsRecordedThereAndAutoplays() throws Exception {
		service.selectCache("first.cache", false);
		TestServices.runStarted();
		String url = baseUrl + "/a.mp3";
		PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
		// The download is queued with an autoplay PendingIntent, then the current map changes
		// before it runs.
		assertTrue(service.download(url, false, true, autoplay));
		service.selectCache("second.cache", false);
		broadcasts.clear();

		// The finished download is recorded in first.cache on disk, not in the now current map,
		// and the autoplay intent is sent.
		TestServices.runStarted();
		assertTrue(AudioCacheMap.read(app, "first.cache").isCached(url));
		assertFalse(service.containsItem(url));
		assertTrue(actions().contains(PREFIX + "DOWNLOADED"));
		assertTrue(TestServices.actions(shadowOf(app).getBroadcastIntents()).contains("test.AUTOPLAY"));
	}

	@Test
	public void theDownloaderReportsHttpErrorsAndKeepsAnExistingFile() throws Exception {
		// The downloader sends its own actions, separate from the service's.
		List<Intent> downloader = TestServices.record("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADED",
			"com.quavotix.mourad.FileDownloader.broadcast.ERROR");
		File file = new File(app.getFilesDir(), "kept.mp3");
		Intent request = new Intent(app, FileDownloader.class)
			.putExtra("com.quavotix.mourad.extra.FROM_URI", baseUrl + "/missing.mp3")
			.putExtra("com.quavotix.mourad.extra.TO_PATH", file.getPath());

		// No handler serves /missing.mp3, so the server answers 404, which appears in the error
		// message, and no file is created.
		TestServices.run(FileDownloader.class, request);
		assertEquals("com.quavotix.mourad.FileDownloader.broadcast.ERROR", downloader.get(0).getAction());
		assertTrue(downloader.get(0).getStringExtra("com.quavotix.mourad.extra.ERROR_MESSAGE").contains("404"));
		assertFalse(file.exists());

		// With the target already present, the downloader reports DOWNLOADED and leaves the bytes
		// as they were, though the URL would still give 404.
		Files.write(file.toPath(), AUDIO_B);
		TestServices.run(FileDownloader.class, request);
		assertEquals("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADED", downloader.get(1).getAction());
		assertArrayEquals(AUDIO_B, Files.readAllBytes(file.toPath()));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void theBinderHandsOutTheServiceItems() {
		// The binder hands out the service through the AudioCacheApi interface.
		AudioCacheApi api = ((LocalBinder<AudioCacheService>) service.onBind(new Intent(app, AudioCacheService.class))).getService();
		String key = "http://example.com/item.mp3";

		api.setStatus(key, CacheItem.Status.QUEUED);
		api.setProgress(key, 10);
		// The last call sets the final values, 70 and DOWNLOADING.
		api.setProgressStatus(key, 70, CacheItem.Status.DOWNLOADING);
		api.setCached(key, true);
		TestServices.idle();
		CacheItem item = api.getItem(key);
		assertEquals(70, item.progress);
		assertEquals(CacheItem.Status.DOWNLOADING, item.status);
		assertTrue(api.containsItem(key));
		assertTrue(api.isCached(key));
		// No file name was ever set for this key, so the name and the path are both empty.
		assertEquals("", api.getFileName(key));
		assertEquals("", api.getPath(key));
		assertFalse(api.containsItem("http://example.com/other.mp3"));
		assertNotNull(api.getCacheDirectory());
		// Only two of the four calls broadcast, and the second one carries the status name and the
		// key.
		assertEquals(2, broadcasts.size());
		assertEquals("DOWNLOADING", broadcasts.get(1).getStringExtra("com.quavotix.mourad.extra.STATUS"));
		assertEquals(key, broadcasts.get(1).getStringExtra("com.quavotix.mourad.extra.FILE"));
	}

	@Test
	public void aFullMapDropsItsLeastRecentlyUsedFile() throws Exception {
		// Registering a map of capacity 1 before selecting makes the service use it with no load.
		AudioCacheService.putCache("small.cache", new AudioCacheMap(1, null));
		service.selectCache("small.cache", false);
		File file = cachedFile("http://example.com/old.mp3", "old.mp3");
		broadcasts.clear();

		// A second key overflows the map, so the old file is deleted and DELETED comes before
		// STATUS_CHANGE.
		service.setStatus("http://example.com/new.mp3", CacheItem.Status.QUEUED);
		TestServices.idle();
		assertFalse(file.exists());
		assertFalse(service.containsItem("http://example.com/old.mp3"));
		assertEquals(List.of(PREFIX + "DELETED", PREFIX + "STATUS_CHANGE"), actions());
	}
}
