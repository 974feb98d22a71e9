/*
 * Runs on the IntentService worker thread. It reads the saved cache map named by FILENAME,
 * registers it with AudioCacheService under that same name, and reports the outcome as a local
 * broadcast that passes FILENAME and MERGE_AND_DELETE through.
 */
package com.quavotix.mourad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the map saved as the private file FILENAME, registers it with AudioCacheService.putCache
 * and broadcasts LOADED; FILE_NOT_FOUND when there is no such file, ERROR when it can't be read.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super(AudioCacheLoader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
        String result;
        try {
            // read throws FileNotFoundException, a subclass of IOException, so that catch has to
            // come first; putCache runs only after a successful read.
            AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in LOADED, FILE_NOT_FOUND or ERROR.
        Intent resultIntent = new Intent("com.quavotix.mourad.AudioCacheLoader.broadcast." + result);
        resultIntent.addCategory("android.intent.category.DEFAULT");
        resultIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
        // MERGE_AND_DELETE is only relayed here, defaulting to false; this service never acts on
        // it.
        resultIntent.putExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
    }
}
