/*
 * Holds a playlist's metadata and tracks and offers two ways to produce one. PlaylistFile parses
 * or writes it as JSON in a private file, and PlaylistExpander builds one from parallel arrays.
 * Each carries a volatile state that another thread can set to cancelled, and a cancelled load or
 * expansion stops between tracks.
 */
package com.quavotix.mourad;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks.
 */
public class Playlist {

	public String id;
	public String name;
	public String description;
	public String author;
	public String imageUri;
	public int version;
	public final List<Track> tracks = new ArrayList<>();

	public static class Track {
		public final String file;
		public final String title;
		public final String description;
		public final String type;

		Track(String file, String title, String description, String type) {
			this.file = file;
			this.title = title;
			this.description = description;
			this.type = type;
		}
	}

	Playlist(String id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * Makes the playlist that file has read.
	 */
	public Playlist(PlaylistFile file, Context context) {
		// Reads file's private playlist. That field is null before a successful load unless a
		// playlist was passed to the constructor, and then this throws NullPointerException. The
		// Track objects are shared, but the list is a new one.
		this(file.playlist.id, file.playlist.name);
		description = file.playlist.description;
		author = file.playlist.author;
		imageUri = file.playlist.imageUri;
		version = file.playlist.version;
		tracks.addAll(file.playlist.tracks);
	}


	/**
	 * Reads and writes one playlist as a JSON file in the app's private files.
	 */
	public static class PlaylistFile {

		public enum LoadState { PENDING, RUNNING, CANCELLED, FAILED, LOADED }

		/**
		 * Another thread may set CANCELLED, which stops a load in progress.
		 */
		public volatile LoadState state = LoadState.PENDING;
		/**
		 * When the file was saved, in wall-clock milliseconds.
		 */
		public long timestamp;
		/**
		 * Set by load or by the constructor; save needs it to be non-null.
		 */
		private Playlist playlist;

		public PlaylistFile() {
		}

		public PlaylistFile(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isCancelled() {
			return state == LoadState.CANCELLED;
		}

		/**
		 * Throws FileNotFoundException when there is no such file and IOException when it can't be
		 * read.
		 */
		public void load(Context context, String filename) throws IOException {
			// A load cancelled before it starts returns without opening the file or changing
			// state.
			if (isCancelled()) {
				return;
			}
			state = LoadState.RUNNING;
			try {
				StringBuilder text = new StringBuilder();
				// Each line gets a '\n' appended, so the text ends with an extra newline, which
				// JSON parsing ignores.
				try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
					String line;
					while ((line = reader.readLine()) != null) {
						text.append(line).append('\n');
					}
				}
				JSONObject json = new JSONObject(text.toString());
				// id, tracks and timestamp are required. A missing one makes getX throw
				// JSONException, which becomes an IOException with state FAILED. The other fields
				// fall back to null, and version falls back to 0.
				Playlist loaded = new Playlist(json.getString("id"), json.optString("name", null));
				loaded.description = json.optString("description", null);
				loaded.author = json.optString("author", null);
				loaded.imageUri = json.optString("imageUri", null);
				loaded.version = json.optInt("version");
				JSONArray tracks = json.getJSONArray("tracks");
				for (int i = 0; i < tracks.length(); i++) {
					// Cancellation is checked before each track. Returning here leaves playlist
					// and timestamp as they were, with state CANCELLED.
					if (isCancelled()) {
						return;
					}
					JSONObject track = tracks.getJSONObject(i);
					loaded.tracks.add(new Track(track.optString("file", null), track.optString("title", null),
						track.optString("description", null), track.optString("type", null)));
				}
				timestamp = json.getLong("timestamp");
				playlist = loaded;
				// A cancel that arrives after the loop still stores the parsed playlist, but state
				// stays CANCELLED rather than LOADED.
				if (!isCancelled()) {
					state = LoadState.LOADED;
				}
			} catch (JSONException e) {
				state = LoadState.FAILED;
				throw new IOException(e);
			} catch (IOException e) {
				state = LoadState.FAILED;
				throw e;
			}
		}

		/**
		 * Writes the playlist with the time of saving.
		 */
		public void save(Context context, String filename) throws IOException {
			// timestamp is set before the JSON is built, so it changes even when the write then
			// fails.
			timestamp = System.currentTimeMillis();
			try {
				JSONArray tracks = new JSONArray();
				for (Track track : playlist.tracks) {
					tracks.put(new JSONObject().put("file", track.file).put("title", track.title)
						.put("description", track.description).put("type", track.type));
				}
				// org.json's put with a null value drops the key, so null fields are left out of
				// the file and load reads them back as null through optString.
				JSONObject json = new JSONObject().put("timestamp", timestamp).put("id", playlist.id)
					.put("name", playlist.name).put("description", playlist.description)
					.put("author", playlist.author).put("imageUri", playlist.imageUri)
					.put("version", playlist.version).put("tracks", tracks);
				try (Writer writer = new OutputStreamWriter(context.openFileOutput(filename, Context.MODE_PRIVATE), StandardCharsets.UTF_8)) {
					writer.write(json.toString());
				}
			} catch (JSONException e) {
				throw new IOException(e);
			}
		}
	}


	/**
	 * Builds a playlist with the given id and name from the tracks handed to addTracks.
	 */
	public static class PlaylistExpander {

		public enum ExpandState { PENDING, RUNNING, CANCELLED, EXPANDED }

		public volatile ExpandState state = ExpandState.PENDING;
		public String description;
		public String author;
		public String imageUri;
		public int version;
		private final Playlist playlist;

		public PlaylistExpander(String id, String name) {
			playlist = new Playlist(id, name);
		}

		/**
		 * Adds one track per entry of files; a shorter array leaves that part of the track null.
		 */
		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
			// Only PENDING moves to RUNNING. A cancelled expander stays cancelled, and repeated
			// calls keep adding to the same list.
			if (state == ExpandState.PENDING) {
				state = ExpandState.RUNNING;
			}
			// Cancellation is checked per track. titles, descriptions and trackTypes must be
			// non-null arrays, since entry reads their length.
			for (int i = 0; i < files.length && !isCancelled(); i++) {
				playlist.tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(trackTypes, i)));
			}
			return this;
		}

		private static String entry(String[] values, int index) {
			// With files of length 3 and titles of length 2, the track at index 2 gets a null
			// title.
			return index < values.length ? values[index] : null;
		}

		/**
		 * The playlist, or null when cancelled.
		 */
		public Playlist build() {
			// Each call copies the current metadata fields onto the same Playlist object and
			// returns that object.
			if (isCancelled()) {
				return null;
			}
			playlist.description = description;
			playlist.author = author;
			playlist.imageUri = imageUri;
			playlist.version = version;
			state = ExpandState.EXPANDED;
			return playlist;
		}

		public void cancel() {
			// Cancelling after build leaves the playlist already returned unchanged; later build
			// calls return null.
			state = ExpandState.CANCELLED;
		}

		public boolean isCancelled() {
			return state == ExpandState.CANCELLED;
		}
	}
}
