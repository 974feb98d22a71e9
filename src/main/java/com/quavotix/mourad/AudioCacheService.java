/*
 * Keeps an in-memory map of audio cache entries keyed by source URI, starts downloads into it, and
 * loads and saves such maps under file names, reporting changes as local broadcasts. Requests
 * arrive as onStartCommand actions or as direct calls on the bound instance. The work itself runs
 * in the downloader, saver, loader and updater services, whose result broadcasts come back through
 * the four inner receivers registered in onCreate. currentCache and currentFileName select the map
 * in use, savingFileName and loadingFileName block a second save or load of the same name, and
 * pendingDownloads with foregroundCount track downloads holding the foreground notification. A
 * save is due when lastChangeTime is later than lastSavedTime, and it runs when the last download
 * releases the foreground and in onDestroy. Maps are passed by name through the static caches
 * registry: startSaver registers a map before the saver starts, and the loader receiver reads
 * loaded maps from it.
 */
package com.quavotix.mourad;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {
    /**
     * Static, so it outlives any one service instance and is shared by all of them. It stays null
     * until the first putCache, and getCache treats null as an empty registry.
     */
    private static Map<String, AudioCacheMap> caches = null;

    /**
     * Name of the file backing currentCache, empty until selectCache runs. It is the target of
     * saveIfChanged and the fallback for SAVE_CACHE and LOAD_CACHE. Downloader events carrying
     * this name count as belonging to the current map even when their key is not in it.
     */
    String currentFileName = "";

    /**
     * Counts outstanding showForegroundNotification calls, and each download end path lowers it
     * once. Whenever it reaches zero or below, it is clamped to zero, unsaved changes are saved
     * and the foreground notification is removed.
     */
    private int foregroundCount = 0;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Name of the save in progress, or empty. startSaver drops a request for this same name, and
     * the saver receiver acts only on results carrying it.
     */
    private String savingFileName;
    /**
     * Loading counterpart of savingFileName, used in the same way by startLoader and the loader
     * receiver.
     */
    private String loadingFileName;
    /**
     * Millisecond timestamps. lastChangeTime moves on every status change or applied load,
     * lastSavedTime moves to the start time of the last save that completed, and savingStartTime
     * is recorded when a save starts.
     */
    private long lastChangeTime;
    private long lastSavedTime;
    private long savingStartTime;
    /**
     * Keys of downloads queued or reported as downloading. The set is nulled instead of left
     * empty, so every removal site nulls it after removing the last key, and isPending checks for
     * null.
     */
    private Set<String> pendingDownloads;
    private String pendingLoadName = "";
    private AudioCacheStatusListener listener;
    /**
     * Attached to every map this service creates or adopts. It turns a map's file deletion result
     * into a DELETED broadcast, or into an ERROR broadcast with a localized message holding the
     * path.
     */
    private AudioCacheMap.AudioCacheMapDeleteListener mapListener = new AudioCacheMap.AudioCacheMapDeleteListener() {
        @Override
        public final void onFileDeleted(String key, String filePath, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };
    /**
     * Created at field initialisation so a map exists before onCreate. onCreate replaces it only
     * when it is null or the shared EMPTY map, and then attaches serviceListener.
     */
    AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
    LocalBroadcastManager broadcastManager;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Set as the current map's statusListener. Stamping lastChangeTime first is what makes
     * hasUnsavedChanges true, so every status change leads to a save once no download holds the
     * foreground.
     */
    private AudioCacheStatusListener serviceListener = new AudioCacheStatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.Status newStatus) {
            lastChangeTime = System.currentTimeMillis();
            broadcastStatusChange(key, newStatus);
            if (listener != null) {
                listener.onStatusChanged(key, newStatus);
            }
        }
    };

    /**
     * Receives AudioCacheSaver results. Each branch ignores a result whose file name is not
     * savingFileName, so results from a save superseded by a save of another file are dropped.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        public AudioCacheSaverReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavotix.mourad.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Only a completed save advances lastSavedTime, to the time the save started,
                    // so changes made while it ran still count as unsaved; after CANCELLED or
                    // ERROR the changes still count as unsaved.
                    lastSavedTime = savingStartTime;
                    broadcastSaved(filename);
                    // Clearing the guard lets startSaver accept this file name again.
                    savingFileName = "";
                    // A load held back while the save ran starts here, and the pending name is
                    // cleared so it starts only once. CANCELLED and ERROR do the same.
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.quavotix.mourad.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }

            } else if ("com.quavotix.mourad.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Unlike the SAVED and CANCELLED broadcasts, broadcastError carries no file
                    // name.
                    broadcastError();
                    savingFileName = "";
                    if (pendingLoadName != null && pendingLoadName.length() > 0) {
                        startLoader(pendingLoadName);
                        pendingLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader results. Plain loads are applied only for the current file name,
     * while loads flagged MERGE_AND_DELETE fold another file's map into the current one.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        public AudioCacheLoaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            AudioCacheMap loaded;
            String action = intent.getAction();
            if ("com.quavotix.mourad.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge example with current file "a" and loaded file "b": the map registered
                    // as "b" has the current map merged in, becomes current and is registered as
                    // "a". File "b" is then deleted from app storage, flagged as not found and
                    // dropped from the registry.
                    if (intent.getBooleanExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE", false)) {
                        loaded = null;
                        // When the name is the current file, or no map is registered under it,
                        // loaded stays null and the result is dropped without a broadcast.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFileName)) {
                            loaded = getCache(filename);
                        }
                        if (loaded != null) {
                            // Rebinding the listeners routes the adopted map's status changes and
                            // deletions through this service.
                            loaded.deleteListener = mapListener;
                            loaded.statusListener = serviceListener;
                            if (loaded != currentCache && currentCache != null) {
                                loaded.merge(currentCache);
                            }
                            currentCache = loaded;
                            putCache(currentFileName, currentCache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(filename);
                            final String filePath = file.getAbsolutePath();
                            if (file.exists()) {
                                // The deletion result is ignored, and the flag and registry
                                // updates below run without waiting for it.
                                new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                                    @Override
                                    public final void onDeleteResult(boolean result) {
                                    }
                                }).execute(filePath);
                            }
                            markNotFound(AudioCacheService.this, filename);
                            if (filename != null && filename.length() > 0 && caches != null) {
                                caches.remove(filename);
                            }
                            // Stamping the change time marks the merged map as unsaved, so the
                            // next save writes it under the current file name.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        } else {
                            return;
                        }
                    } else if (filename.equals(currentFileName)) {
                        selectCache(filename, true);
                        if (filename.equals(pendingLoadName)) {
                            pendingLoadName = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                        return;
                    } else {
                        if (filename.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                        return;
                    }
                }
                return;

            } else if ("com.quavotix.mourad.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (filename == null) {
                    return;
                }
                if (filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                    return;
                }
                return;

            } else if ("com.quavotix.mourad.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                // A miss during a merge only sets the not-found flag, and nothing is broadcast.
                // markNotFound ignores a null name.
                if (intent.getBooleanExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                    return;
                } else if (filename == null) {
                    return;
                } else {
                    if (filename.equals(loadingFileName)) {
                        broadcastError();
                        loadingFileName = "";
                        return;
                    }
                    return;
                }

            }
            // Every earlier branch returns, so this check is reached only for ERROR and unmatched
            // actions. Errors during a merge are dropped silently.
            if ("com.quavotix.mourad.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
                if (intent.getBooleanExtra("com.quavotix.mourad.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (filename == null) {
                    return;
                }
                if (filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater results, which follow downloads finished for a map other than the
     * current one. Only keys in pendingDownloads lower the foreground count, so results for
     * downloads this instance never counted leave it alone.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        public AudioCacheUpdaterReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.quavotix.mourad.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.quavotix.mourad.extra.KEY");
                if (key != null && key.length() > 0) {
                    String filePath = intent.getStringExtra("com.quavotix.mourad.extra.PATH");
                    // The autoplay PendingIntent fires before the broadcast. One already cancelled
                    // by its creator is skipped.
                    if (intent.getBooleanExtra("com.quavotix.mourad.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavotix.mourad.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException cx) {
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED, but only a pending key is also removed
                    // and releases its share of the foreground.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, filePath);
                        // Same release as hideForegroundNotification: one decrement, then at zero
                        // a save of unsaved changes and removal of the notification. Clamping
                        // keeps surplus results from driving the count negative.
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                            return;
                        }
                        return;
                    } else {
                        broadcastDownloaded(key, filePath);
                        return;
                    }
                }
                return;

            } else if ("com.quavotix.mourad.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.quavotix.mourad.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                        return;
                    }
                    return;
                }
                return;

            } else if ("com.quavotix.mourad.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.quavotix.mourad.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --foregroundCount;
                    if (foregroundCount <= 0) {
                        foregroundCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives FileDownloader events. An event is handled when it names the current file, or when
     * its key is in the current map; the file name extra is the one download put into the request.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        public FileDownloaderReceiver() {}

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isCurrentAudio = false;
            String action = intent.getAction();
            String fileName = intent.getStringExtra("com.quavotix.mourad.extra.AUDIO_CACHE_FILENAME");
            if (fileName != null && fileName.equals(currentFileName)) {
                isCurrentAudio = true;
            }
            // The DOWNLOADED check after this block is an independent if. DOWNLOADING also marks
            // the key pending; since addPending uses a set, a key already queued by download is
            // not counted twice, and the foreground count is not raised here.
            if ("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentAudio || currentCache.contains(uri))) {
                    String toPath = intent.getStringExtra("com.quavotix.mourad.extra.TO_PATH");
                    currentCache.setStatus(uri, CacheItem.Status.DOWNLOADING);
                    addPending(uri);
                    broadcastDownloading(uri, toPath);
                }
            }
            if ("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
                if (uri != null && uri.length() > 0) {
                    if (isCurrentAudio || currentCache.contains(uri)) {
                        String toPath = intent.getStringExtra("com.quavotix.mourad.extra.TO_PATH");
                        currentCache.setCached(uri, true);
                        currentCache.setStatus(uri, CacheItem.Status.DOWNLOADED);
                        if (intent.getBooleanExtra("com.quavotix.mourad.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.quavotix.mourad.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException cx) {
                                }
                            }
                        }
                        // Computed before the key is removed below, because isPending would be
                        // false afterwards. For the current file, the foreground is released even
                        // when the key was not pending.
                        boolean changedForeground = isCurrentAudio || isPending(uri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, toPath);
                        if (changedForeground) {
                            --foregroundCount;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download made for another map goes to AudioCacheUpdater with all original
                    // extras plus map name, key and path, and all of these must be non-empty. When
                    // the key is also in the current map, both this step and the update above run.
                    if (!isCurrentAudio) {
                        String toPath = intent.getStringExtra("com.quavotix.mourad.extra.TO_PATH");
                        if (!(fileName == null || fileName.isEmpty() || uri == null || uri.isEmpty() || toPath == null || toPath.isEmpty())) {
                            Intent updIntent = new Intent("com.quavotix.mourad.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updIntent.putExtras(intent.getExtras());
                            }
                            updIntent.putExtra("com.quavotix.mourad.extra.AUDIO_CACHE_FILENAME", fileName);
                            updIntent.putExtra("com.quavotix.mourad.extra.KEY", uri);
                            updIntent.putExtra("com.quavotix.mourad.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
                        }
                    }
                }
                return;

            } else if ("com.quavotix.mourad.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentAudio || currentCache.contains(uri))) {
                    // Byte counts default to 0 when absent, and the int casts truncate counts
                    // above Integer.MAX_VALUE.
                    long progressBytes = intent.getLongExtra("com.quavotix.mourad.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.quavotix.mourad.extra.TOTAL_BYTES", 0L);
                    String toPath = intent.getStringExtra("com.quavotix.mourad.extra.TO_PATH");
                    // Only the last path segment is shown, so "/files/audio/x.mp3" gives "x.mp3".
                    String shownName = toPath != null ? extractFileName(toPath) : "";
                    Notification notification = getNotificationBuilder()
                            .setContentText(shownName)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Posting under the id used by startForeground updates the foreground
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }

            } else if ("com.quavotix.mourad.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentAudio || currentCache.contains(uri))) {
                    // A cancelled download gets status CANCELLED and releases the foreground the
                    // same way DOWNLOADED does, but nothing is broadcast.
                    currentCache.setStatus(uri, CacheItem.Status.CANCELLED);
                    boolean removePending = isCurrentAudio || isPending(uri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }

            } else if ("com.quavotix.mourad.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (isCurrentAudio || currentCache.contains(uri))) {
                    currentCache.setStatus(uri, CacheItem.Status.ERROR);
                    // The downloader's own message is passed on when present; otherwise a generic
                    // error with an empty file extra is sent.
                    String errorMessage = intent.getStringExtra("com.quavotix.mourad.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastErrorMessage(uri, errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean removePending = isCurrentAudio || isPending(uri);
                    if (removePending) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        --foregroundCount;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Hands this instance to a LocalBinder so in-process clients can call the public methods
     * directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder<AudioCacheService>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist from Android O, and the id "audio_cache" must match the one
        // getNotificationBuilder uses. The channel has low importance, no badge, lights or
        // vibration, and is hidden on the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel nfChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            nfChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            nfChannel.setShowBadge(false);
            nfChannel.enableLights(false);
            nfChannel.enableVibration(false);
            notificationManager.createNotificationChannel(nfChannel);
        }
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // Attaching serviceListener here is what makes status changes on the initial map count as
        // unsaved.
        currentCache.statusListener = serviceListener;
        // Each receiver is created and registered at most once per instance. Registering the saver
        // and loader receivers also resets their guards, so no save or load counts as running.
        if (downloaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADED");
            localIntentFilter.addAction("com.quavotix.mourad.FileDownloader.broadcast.DOWNLOADING");
            localIntentFilter.addAction("com.quavotix.mourad.FileDownloader.broadcast.PROGRESS");
            localIntentFilter.addAction("com.quavotix.mourad.FileDownloader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.quavotix.mourad.FileDownloader.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, localIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.quavotix.mourad.AudioCacheSaver.broadcast.SAVED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheSaver.broadcast.CANCELLED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheSaver.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, localIntentFilter);
                savingFileName = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.quavotix.mourad.AudioCacheLoader.broadcast.LOADED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheLoader.broadcast.CANCELLED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheLoader.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, localIntentFilter);
                loadingFileName = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter localIntentFilter = new IntentFilter("com.quavotix.mourad.AudioCacheUpdater.broadcast.SAVED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheUpdater.broadcast.CANCELLED");
            localIntentFilter.addAction("com.quavotix.mourad.AudioCacheUpdater.broadcast.ERROR");
            localIntentFilter.addCategory("android.intent.category.DEFAULT");
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, localIntentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no result is handled during shutdown.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // Clearing this guard before the saveIfChanged below lets the final save start even
            // while a save of the same file is still running, whose result is no longer received.
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();

        if (currentCache != null) {
            // Detach the service's listeners from the cache
            currentCache.statusListener = null;
            currentCache.deleteListener = null;
        }
        // After this, each delegating getter returns its default and each setter does nothing,
        // since all of them check currentCache for null.
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Expects a non-null intent with an action. START_NOT_STICKY keeps the system from restarting
     * the service with a null intent after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.quavotix.mourad.AudioCache.action.START")) {
            // No work needed

        } else if (action.equals("com.quavotix.mourad.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
            // An empty or absent FILENAME extra falls back to the current file. If both are empty,
            // startSaver ignores the request.
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // With ONLY_IF_CHANGED, the save is skipped unless something changed after the start
            // of the last completed save.
            boolean onlyIfChanged = intent.getBooleanExtra("com.quavotix.mourad.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename);
            }

        } else if (action.equals("com.quavotix.mourad.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.quavotix.mourad.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && (currentFileName != null && currentFileName.length() > 0)) {
                filename = currentFileName;
            }
            // startLoader ignores an empty name and a repeat of the load already running.
            startLoader(filename);

        } else if (action.equals("com.quavotix.mourad.AudioCache.action.SET_ITEM")) {
            // No work needed

        } else if (action.equals("com.quavotix.mourad.AudioCache.action.DOWNLOAD")) {
            // The boolean result of download is dropped, so outcomes reach clients only through
            // broadcasts.
            download(
                intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI"),
                intent.getBooleanExtra("com.quavotix.mourad.extra.OVERWRITE", false),
                intent.getBooleanExtra("com.quavotix.mourad.extra.AUTOPLAY", false),
                intent.getParcelableExtra("com.quavotix.mourad.extra.AUTOPLAY_INTENT")
            );

        } else if (action.equals("com.quavotix.mourad.AudioCache.action.DELETE")) {
            deleteCachedFile(intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI"));
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    /**
     * Returning true asks the system to call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Every call re-posts the notification under the same id, so overlapping downloads share one
     * notification. Each call needs exactly one matching release.
     */
    private void showForegroundNotification(Notification notification) {
        ++foregroundCount;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Undoes one showForegroundNotification; at zero the map is saved and the notification removed.
     */
    private void hideForegroundNotification() {
        --foregroundCount;
        if (foregroundCount <= 0) {
            foregroundCount = 0;
            saveIfChanged();
            stopForeground(true);
        }
    }

    private static void markNotFound(Context context, String filename) {
        // A null or empty name is ignored, and apply writes the flag asynchronously.
        if (filename != null && filename.length() > 0) {
            // The flag is stored as "notfound_" plus the file name.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers map under mapKey, or removes the entry when map is null; a null or empty key is
     * ignored. Once created, the ConcurrentHashMap tolerates concurrent reads and writes.
     */
    public static void putCache(String mapKey, AudioCacheMap map) {
        if (mapKey != null && mapKey.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (map != null) {
                    caches.put(mapKey, map);
                } else {
                    caches.remove(mapKey);
                }
            }
        }
    }

    /**
     * Returns null for an empty key, before the first putCache, or when nothing is registered
     * under the key.
     */
    public static AudioCacheMap getCache(String mapKey) {
        return (mapKey != null && mapKey.length() > 0 && caches != null) ? caches.get(mapKey) : null;
    }

    /**
     * Saves the current map under the current file name, and does nothing while currentFileName is
     * empty.
     */
    private void saveIfChanged() {
        if (hasUnsavedChanges()) {
            startSaver(currentFileName, currentCache);
        }
    }

    /**
     * A save of the name already being saved is dropped, not queued. A save of another name
     * replaces the guard: with "a" saving, saving "b" sets savingFileName to "b", so SAVED for "a"
     * is then ignored and lastSavedTime stays put.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if (filename != null && filename.length() > 0 && cache != null && !filename.equals(savingFileName)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            // The map is registered under the file name before the saver starts, because the saver
            // intent carries only the name.
            putCache(filename, cache);
            saverIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
            savingFileName = filename;
            // Recorded before the saver starts; the SAVED handler copies it into lastSavedTime.
            savingStartTime = System.currentTimeMillis();
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Started with startService, while the saver uses startForegroundService.
     */
    final void startLoader(String filename) {
        if (filename != null && filename.length() > 0 && !filename.equals(loadingFileName)) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
            loadingFileName = filename;
            startService(loaderIntent);
            if (filename.equals(pendingLoadName)) {
                pendingLoadName = "";
            }
        }
    }

    /**
     * If a map is registered under filename, it is adopted with this service's listeners, and with
     * overwrite merge is called on it with the previous current map. Otherwise an empty map is
     * created and registered, and a load of the file starts. Either way the file becomes current.
     */
    final void selectCache(String filename, boolean overwrite) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.statusListener = serviceListener;
            putCache(filename, currentCache);
            startLoader(filename);
        } else {
            cache.deleteListener = mapListener;
            cache.statusListener = serviceListener;
            if (overwrite && (currentCache != null) && (cache != currentCache)) {
                cache.merge(currentCache);
            }
            currentCache = cache;
        }
        currentFileName = filename;
    }

    /**
     * Only a strictly later change time counts as unsaved. With a completed save started at 4000
     * and a change at 5000, 5000 > 4000, so the map is still unsaved. Both values start at 0, so
     * nothing is unsaved before the first change.
     */
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSavedTime;
    }

    /**
     * Cuts at the last '/', or at the last '\\' only when there is no '/'. "a/b.mp3" gives "b.mp3"
     * and "C:\\d\\e.mp3" gives "e.mp3"; a name without separators is returned unchanged, and null
     * gives "".
     */
    private static String extractFileName(String path) {
        if (path == null) {
            return "";
        }
        int lastIndexOf = path.lastIndexOf('/');
        if (lastIndexOf < 0) {
            lastIndexOf = path.lastIndexOf('\\');
        }
        if (lastIndexOf >= 0) {
            path = path.substring(lastIndexOf + 1);
        }
        return path;
    }

    /**
     * Sent through LocalBroadcastManager, so only receivers in this process see it. The key
     * travels as FROM_URI and the file path as TO_PATH, as in the DOWNLOADED, DELETED and
     * ALREADY_IN_CACHE broadcasts.
     */
    private void broadcastDownloading(String key, String filePath) {
        Intent downloadingIntent = new Intent();
        downloadingIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.DOWNLOADING");
        downloadingIntent.addCategory("android.intent.category.DEFAULT");
        downloadingIntent.putExtra("com.quavotix.mourad.extra.FROM_URI", key);
        downloadingIntent.putExtra("com.quavotix.mourad.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(downloadingIntent);
    }

    final void broadcastDownloaded(String key, String filePath) {
        Intent downloadedIntent = new Intent();
        downloadedIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.DOWNLOADED");
        downloadedIntent.addCategory("android.intent.category.DEFAULT");
        downloadedIntent.putExtra("com.quavotix.mourad.extra.FROM_URI", key);
        downloadedIntent.putExtra("com.quavotix.mourad.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(downloadedIntent);
    }

    final void broadcastDeleted(String key, String filePath) {
        Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory("android.intent.category.DEFAULT");
        deletedIntent.putExtra("com.quavotix.mourad.extra.FROM_URI", key);
        deletedIntent.putExtra("com.quavotix.mourad.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    final void broadcastLoaded(String filename) {
        Intent loadedIntent = new Intent();
        loadedIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.LOADED");
        loadedIntent.addCategory("android.intent.category.DEFAULT");
        loadedIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(loadedIntent);
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.SAVED");
        savedIntent.addCategory("android.intent.category.DEFAULT");
        savedIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    final void broadcastCancelled(String filename) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory("android.intent.category.DEFAULT");
        cancelledIntent.putExtra("com.quavotix.mourad.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * Unlike the download broadcasts, the key goes in the FILE extra, and the status goes as its
     * enum name.
     */
    private void broadcastStatusChange(String key, CacheItem.Status status) {
        Intent statusIntent = new Intent();
        statusIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.STATUS_CHANGE");
        statusIntent.addCategory("android.intent.category.DEFAULT");
        statusIntent.putExtra("com.quavotix.mourad.extra.STATUS", status.name());
        statusIntent.putExtra("com.quavotix.mourad.extra.FILE", key);
        broadcastManager.sendBroadcast(statusIntent);
    }

    /**
     * The FILE extra is empty, so receivers cannot tie this error to an item.
     */
    final void broadcastError() {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.quavotix.mourad.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastErrorMessage(String key, String errorStr) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.ERROR");
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra("com.quavotix.mourad.extra.ERROR_MESSAGE", errorStr);
        errorIntent.putExtra("com.quavotix.mourad.extra.FILE", key);
        broadcastManager.sendBroadcast(errorIntent);
    }

    /**
     * Built once and reused for every notification, so text set on it, as in download and
     * PROGRESS, stays until overwritten. setOnlyAlertOnce keeps progress updates from alerting
     * again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache");
            notificationBuilder.setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Like the other delegating methods below, it does nothing when there is no current map, as
     * after onDestroy.
     */
    public final void setStatus(String key, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setStatus(key, status);
        }
    }

    public final void setCached(String key, boolean cached) {
        if (currentCache != null) {
            currentCache.setCached(key, cached);
        }
    }

    public final void setProgress(String key, int progress) {
        if (currentCache != null) {
            currentCache.setProgress(key, progress);
        }
    }

    public final void setProgressStatus(String key, int progress, CacheItem.Status status) {
        if (currentCache != null) {
            currentCache.setProgressAndStatus(key, progress, status);
        }
    }

    /**
     * Returns "" when there is no current map.
     */
    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Returns true when the key is already pending, already cached on disk, or queued, and false
     * when offline or when there is no cache or key. The foreground notification and count are
     * raised before the cache and key are checked, and lowered again unless a download is queued.
     */
    public final boolean download(String key, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A pending key returns at once without touching the foreground count.
        if (isPending(key)) {
            return true;
        } else {
            // The text is cleared because the shared builder may still hold a file name from an
            // earlier progress update.
            Notification notification = getNotificationBuilder().setContentText("").build();
            showForegroundNotification(notification);
            if ((currentCache == null) || key == null || key.length() <= 0) {
                hideForegroundNotification();
                return false;
            }
            // The cached flag alone is not trusted, so a key whose file is gone is downloaded
            // again. With overwrite this check is skipped entirely.
            if (!overwrite && currentCache.isCached(key)) {
                String filePath = currentCache.getPath(key);
                if (new File(filePath).exists()) {
                    currentCache.setStatus(key, CacheItem.Status.READY);
                    broadcastAlreadyInCache(key, filePath);
                    hideForegroundNotification();
                    return true;
                }
            }
            if (NetworkUtil.isAvailable()) {
                currentCache.setStatus(key, CacheItem.Status.QUEUED);
                File dir = new File(currentCache.getDirectory());
                dir.mkdirs();
                // A fresh file name is generated for each download and stored in the map before
                // the target path is read back from it.
                String filename = currentCache.generateFileName(key);
                currentCache.setFileName(key, filename);
                Intent downloaderIntent = new Intent(this, FileDownloader.class);
                downloaderIntent.putExtra("com.quavotix.mourad.extra.FROM_URI", key);
                downloaderIntent.putExtra("com.quavotix.mourad.extra.TO_PATH", currentCache.getPath(key));
                downloaderIntent.putExtra("com.quavotix.mourad.extra.ACCEPT_HEADER", "audio/*");
                downloaderIntent.putExtra("com.quavotix.mourad.extra.AUTOPLAY", autoplay);
                // The current file name travels with the request and comes back in every
                // downloader event. That is how FileDownloaderReceiver tells downloads for the
                // current map from downloads for another.
                downloaderIntent.putExtra("com.quavotix.mourad.extra.AUDIO_CACHE_FILENAME", currentFileName);
                downloaderIntent.putExtra("com.quavotix.mourad.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    downloaderIntent.putExtra("com.quavotix.mourad.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                downloaderIntent.putExtra("com.quavotix.mourad.extra.OVERWRITE", false);
                ArrayList<String> array = new ArrayList<String>();
                array.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.quavotix.mourad.extra.UNACCEPTABLE_MIME_TYPES", array);
                startService(downloaderIntent);
                // The foreground share taken above stays held until a DOWNLOADED, CANCELLED or
                // ERROR event for this key, or an updater result, releases it.
                addPending(key);
                return true;
            } else {
                hideForegroundNotification();
                return false;
            }
        }
    }

    /**
     * Null-safe for both the set and the key.
     */
    final boolean isPending(String key) {
        return ((pendingDownloads != null) && key != null && pendingDownloads.contains(key));
    }

    private void addPending(String key) {
        // The ArraySet is created on demand and dropped again once emptied, following the null
        // convention of pendingDownloads.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    private void broadcastAlreadyInCache(String key, String filePath) {
        Intent alreadyIntent = new Intent();
        alreadyIntent.setAction("com.quavotix.mourad.AudioCache.broadcast.ALREADY_IN_CACHE");
        alreadyIntent.addCategory("android.intent.category.DEFAULT");
        alreadyIntent.putExtra("com.quavotix.mourad.extra.FROM_URI", key);
        alreadyIntent.putExtra("com.quavotix.mourad.extra.TO_PATH", filePath);
        broadcastManager.sendBroadcast(alreadyIntent);

    }

    /**
     * Queues a download without overwrite or autoplay.
     */
    public final boolean enqueueDownload(String key) {
        return this.download(key, false, false, null);
    }

    public final boolean deleteCachedFile(final String key) {
        // Fails without deleting when there is no cache, no key, or the key is not marked cached.
        if ((currentCache == null) || key == null || key.length() <= 0 || !currentCache.isCached(key)) {
            return false;
        } else {
            // Returns true once a deletion is started or the flags are reset, before the
            // asynchronous result arrives. An empty path changes nothing yet still returns true,
            // and a missing file only resets the flags, with no DELETED broadcast.
            final String filePath = currentCache.getPath(key);
            if (filePath != null && filePath.length() > 0) {
                if (new File(filePath).exists()) {
                    new FileDeleteTask(new FileDeleteTask.FileDeleteListener() {
                        @Override
                        public final void onDeleteResult(boolean result) {
                            // On success the item stays in the map, no longer cached and with
                            // status READY.
                            if (result) {
                                currentCache.setCached(key, false);
                                currentCache.setStatus(key, CacheItem.Status.READY);
                                broadcastDeleted(key, filePath);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    }).execute(filePath);
                } else {
                    currentCache.setCached(key, false);
                    currentCache.setStatus(key, CacheItem.Status.READY);
                }
            }
            return true;
        }
    }

    public final CacheItem getItem(String key) {
        if (currentCache != null) {
            return currentCache.getItem(key);
        }
        // CacheItem.empty() is returned when no map exists.
        return CacheItem.empty();
    }

    public final boolean containsItem(String key) {
        if (currentCache != null) {
            return currentCache.contains(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (currentCache != null) {
            return currentCache.isCached(key);
        }
        return false;
    }

    public final String getPath(String key) {
        if (currentCache != null) {
            return currentCache.getPath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (currentCache != null) {
            return currentCache.getFileName(key);
        }
        return "";
    }

    /**
     * Saves the current map under filename, which also registers it under that name in the static
     * registry.
     */
    final void saveFile(String filename) {
        startSaver(filename, currentCache);
    }

    /**
     * Size given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() { return 1024; }
}
