/*
 * Drives PlaylistManager through its save, load, expand and cancel actions and checks the
 * broadcasts, stored status, files and shared playlist each one leaves behind. setUp gives every
 * test a fresh broadcast recorder and a two-track playlist set as the loaded one, since that
 * playlist is reached through static methods and would otherwise carry over between tests. Every
 * command goes through TestServices.run or is followed by TestServices.idle, so the worker and
 * main loopers have finished before anything is asserted.
 */
package com.quavotix.mourad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * Every action and broadcast name is this prefix plus a suffix such as "action.SAVE" or
	 * "broadcast.ERROR".
	 */
	private static final String PREFIX = PlaylistManager.getActionPrefix();

	private Application app;
	/**
	 * Intents in arrival order from the receiver registered in setUp; last() reads the newest one.
	 */
	private List<Intent> broadcasts;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Must run before record so the new receiver goes to a fresh LocalBroadcastManager and no
		// receiver from an earlier test adds to this list.
		TestServices.resetBroadcasts();
		broadcasts = TestServices.record(PREFIX + "broadcast.ERROR", PREFIX + "broadcast.PLAYLIST_SAVED",
			PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
		PlaylistManager.setLoadedPlaylist(twoTracks());
	}

	/**
	 * Id "list-1", name "Morning", version 3, and two tracks whose file, title, description and
	 * type come from the same index of the four arrays; the load test checks the second track
	 * against index 1.
	 */
	private static Playlist twoTracks() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("list-1", "Morning");
		expander.author = "Mourad";
		expander.version = 3;
		return expander.addTracks(new String[] {"one.mp3", "two.mp3"}, new String[] {"One", "Two"},
			new String[] {"First", "Second"}, new String[] {"music", "talk"}).build();
	}

	/**
	 * Builds an explicit intent for PlaylistManager from the prefixed action, with no data Uri.
	 */
	private static Intent intent(String action) {
		return new Intent(PREFIX + action, null, RuntimeEnvironment.getApplication(), PlaylistManager.class);
	}

	private static void run(Intent intent) {
		TestServices.run(PlaylistManager.class, intent);
	}

	private Intent last() {
		return broadcasts.get(broadcasts.size() - 1);
	}

	/**
	 * The status travels as a string extra, so tests compare it with names like "ERROR_SAVING"
	 * rather than PlaylistStatus values.
	 */
	private String lastStatus() {
		return last().getStringExtra(PlaylistManager.EXTRA_STATUS);
	}

	@Test
	public void saveWritesTheLoadedPlaylist() {
		run(intent("action.SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "list.json"));
		assertTrue(app.getFileStreamPath("list.json").exists());
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", last().getAction());
		assertEquals(PlaylistStatus.SAVED, PlaylistManager.readStatus(app));

		// With no loaded playlist a save must fail: an ERROR broadcast with status ERROR_SAVING
		// and no file written.
		PlaylistManager.setLoadedPlaylist(null);
		run(intent("action.SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "none.json"));
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_SAVING", lastStatus());
		assertFalse(app.getFileStreamPath("none.json").exists());
	}

	@Test
	public void loadReadsTheSavedPlaylist() {
		run(intent("action.SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "list.json"));
		// Clearing the loaded playlist after saving means whatever getLoadedPlaylist returns next
		// can only have come from reading list.json.
		PlaylistManager.setLoadedPlaylist(null);

		run(PlaylistManager.createLoadIntent(app, "list.json"));
		Playlist loaded = PlaylistManager.getLoadedPlaylist();
		assertEquals("list-1", loaded.id);
		assertEquals("Morning", loaded.name);
		assertEquals("Mourad", loaded.author);
		assertEquals(3, loaded.version);
		assertEquals(2, loaded.tracks.size());
		Playlist.Track second = loaded.tracks.get(1);
		assertEquals("two.mp3", second.file);
		assertEquals("Two", second.title);
		assertEquals("Second", second.description);
		assertEquals("talk", second.type);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", last().getAction());
		assertEquals("list-1", last().getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
		// After a load the stored status is FRESH, not SAVED, and AudioService.playlist holds the
		// very same object.
		assertEquals(PlaylistStatus.FRESH, PlaylistManager.readStatus(app));
		assertSame(loaded, AudioService.playlist);
	}

	@Test
	public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
		run(intent("action.SAVE").putExtra(PlaylistManager.EXTRA_FILENAME, "list.json"));
		// The sleep makes the file at least 20 ms old, so the 10 ms max age below marks it STALE,
		// since 20 is more than 10.
		Thread.sleep(20);

		run(intent("action.LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "list.json")
			.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 10L));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("STALE", lastStatus());

		run(intent("action.LOAD").putExtra(PlaylistManager.EXTRA_FILENAME, "missing.json"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_NOT_LOADED", last().getAction());
		assertEquals("NOT_FOUND", lastStatus());

		// With no filename extra the load reports ERROR_LOADING on the ERROR broadcast, unlike a
		// named file that is absent, which gets NOT_FOUND on PLAYLIST_NOT_LOADED.
		run(intent("action.LOAD"));
		assertEquals(PREFIX + "broadcast.ERROR", last().getAction());
		assertEquals("ERROR_LOADING", lastStatus());
	}

	@Test
	public void expandReplacesTheLoadedPlaylistAndSavesIt() {
		Playlist original = PlaylistManager.getLoadedPlaylist();
		// Each of the four resource ids supplies one field per track by index and the track count
		// follows the files array, while id and author are kept from the loaded playlist; saving
		// after expanding with a filename writes expanded.json.
		run(intent("action.EXPAND")
			.putExtra(PlaylistManager.EXTRA_FILES_RES_ID, android.R.array.emailAddressTypes)
			.putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, android.R.array.postalAddressTypes)
			.putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, android.R.array.organizationTypes)
			.putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, android.R.array.imProtocols)
			.putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true)
			.putExtra(PlaylistManager.EXTRA_FILENAME, "expanded.json"));

		Playlist expanded = PlaylistManager.getLoadedPlaylist();
		String[] files = app.getResources().getStringArray(android.R.array.emailAddressTypes);
		assertEquals(original.id, expanded.id);
		assertEquals(original.author, expanded.author);
		assertSame(expanded, AudioService.playlist);
		assertEquals(files.length, expanded.tracks.size());
		assertEquals(files[0], expanded.tracks.get(0).file);
		assertEquals(app.getResources().getStringArray(android.R.array.imProtocols)[0], expanded.tracks.get(0).type);
		// Exactly two broadcasts in this order: the expansion is announced before the save that
		// follows it.
		assertEquals(List.of(PREFIX + "broadcast.PLAYLIST_EXPANDED", PREFIX + "broadcast.PLAYLIST_SAVED"), TestServices.actions(broadcasts));
		assertTrue(app.getFileStreamPath("expanded.json").exists());

		PlaylistManager.setLoadedPlaylist(null);
		// Expanding with no loaded playlist and no resource extras ends with status
		// ERROR_EXPANDING.
		run(intent("action.EXPAND"));
		assertEquals("ERROR_EXPANDING", lastStatus());
	}

	@Test
	public void aCancelledInstanceCancelsLaterLoadsAndExpands() {
		// One controller keeps the same service instance across start ids 1 to 3, so the cancel
		// sent first is still in effect when the later load and expand arrive; startCommand does
		// not wait for the worker, hence TestServices.idle after each.
		ServiceController<PlaylistManager> controller =
			Robolectric.buildService(PlaylistManager.class, intent("action.CANCEL")).create().startCommand(0, 1);

		controller.withIntent(PlaylistManager.createLoadIntent(app, "list.json")).startCommand(0, 2);
		TestServices.idle();
		assertEquals("CANCELLED_LOADING", lastStatus());

		// Cleared so the size check counts only what the expand produced.
		broadcasts.clear();
		controller.withIntent(intent("action.EXPAND")).startCommand(0, 3);
		TestServices.idle();
		assertEquals(1, broadcasts.size());
		assertEquals("CANCELLED_EXPANDING", lastStatus());
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, PlaylistManager.readStatus(app));
		// The cancelled expand still names the playlist from setUp, "list-1", which was never
		// replaced.
		assertEquals("list-1", last().getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
	}

	@Test
	public void statusChecksReadTheStoredStatus() {
		PlaylistStatus[] statuses = {PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING, PlaylistStatus.SAVED};
		// Rows follow statuses and columns are isExpanding, isLoadingOrExpanding,
		// isSavingOrExpanding; for example LOADING gives false, true, false, EXPANDING makes all
		// three true and SAVED makes all false.
		boolean[][] expected = {{false, true, false}, {true, true, true}, {false, false, true}, {false, false, false}};
		for (int i = 0; i < statuses.length; i++) {
			// Writes the enum name straight into the manager's preferences under PREF_STATUS, with
			// a synchronous commit, so readStatus and the three checks are tested without running
			// the service.
			app.getSharedPreferences("com.example.audioplayer.Audioplayer_1615554500_6fbdbe2c1d.PlaylistManager", Application.MODE_PRIVATE).edit()
				.putString(PlaylistManager.PREF_STATUS, statuses[i].name()).commit();
			assertEquals(statuses[i], PlaylistManager.readStatus(app));
			assertEquals(expected[i][0], PlaylistManager.isExpanding(app));
			assertEquals(expected[i][1], PlaylistManager.isLoadingOrExpanding(app));
			assertEquals(expected[i][2], PlaylistManager.isSavingOrExpanding(app));
		}
	}
}
