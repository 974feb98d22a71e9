package com.quavotix.mourad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a finished download in the map of a cache file that is no longer current: marks KEY
 * cached and DOWNLOADED in the map of AUDIO_CACHE_FILENAME, saves that file and broadcasts SAVED,
 * or ERROR, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super(AudioCacheUpdater.class.getSimpleName());
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.showNotification(this, 2);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || !"com.quavotix.mourad.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.quavotix.mourad.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.quavotix.mourad.extra.KEY");
        String result = "ERROR";
        try {
            // The registered map, else the one saved in the file.
            AudioCacheMap map = AudioCacheService.getCache(filename);
            if (map == null) {
                map = AudioCacheMap.read(this, filename);
            }
            map.setCached(key, true);
            map.setStatus(key, CacheItem.Status.DOWNLOADED);
            map.write(this, filename);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent resultIntent = new Intent("com.quavotix.mourad.AudioCacheUpdater.broadcast." + result);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
