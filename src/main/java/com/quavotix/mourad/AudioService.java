package com.quavotix.mourad;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The app's playback service. The playlist manager tells it, through the static hooks, which
 * playlist it is to play.
 */
public class AudioService extends Service {

	/**
	 * The playlist to play, as the playlist manager last handed it.
	 */
	static volatile Playlist playlist;

	static void onPlaylistLoaded(Playlist loaded) {
		playlist = loaded;
	}

	static void onPlaylistExpanded(Playlist expanded) {
		playlist = expanded;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
