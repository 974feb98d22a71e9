/*
 * IntentService runs each request on its worker thread, one at a time. If the target exists and
 * OVERWRITE is off, the request ends at once with DOWNLOADED. Otherwise it broadcasts DOWNLOADING,
 * streams the HTTP body into a .part file with one PROGRESS broadcast per read, renames that file
 * onto TO_PATH and broadcasts DOWNLOADED. Any IOException, including a non-200 status, a listed
 * MIME type or a failed rename, deletes the partial file and broadcasts ERROR with the message.
 */
package com.quavotix.mourad;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Downloads FROM_URI into TO_PATH on its worker thread and reports each step as a FileDownloader
 * broadcast through LocalBroadcastManager. Every broadcast carries the request's extras.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super(FileDownloader.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.quavotix.mourad.extra.FROM_URI");
        // TO_PATH is required, because a null path makes the File constructor throw.
        File file = new File(intent.getStringExtra("com.quavotix.mourad.extra.TO_PATH"));
        // Without OVERWRITE a file already in place is kept.
        if (!intent.getBooleanExtra("com.quavotix.mourad.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }
        broadcast(intent, "DOWNLOADING");
        // Written beside the target and moved in place at the end, so a failed download leaves
        // no file.
        File partFile = new File(file.getPath() + ".part");
        HttpURLConnection connection = null;
        try {
            // A malformed FROM_URI raises MalformedURLException, which is an IOException, so it
            // ends in the ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.quavotix.mourad.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 200 is accepted. Any other code, for example 404 or 206, becomes an ERROR whose
            // message reads like "HTTP 404 Not Found".
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.quavotix.mourad.extra.UNACCEPTABLE_MIME_TYPES");
            // The media type is compared without its parameters and in lower case, so "Audio/MPEG;
            // charset=x" becomes "audio/mpeg"; entries in the list must be lower case to match.
            if (contentType != null && unacceptable != null
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                throw new IOException("Unacceptable content type " + contentType);
            }
            // getContentLength gives -1 when the length is unknown, so TOTAL_BYTES can be -1 in
            // PROGRESS broadcasts.
            long totalBytes = connection.getContentLength();
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(partFile)) {
                byte[] buffer = new byte[8192];
                long progressBytes = 0;
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast per read, with PROGRESS_BYTES cumulative. A 1 MB body read in
                    // chunks of at most 8192 bytes gives at least 128 PROGRESS broadcasts.
                    Intent progressIntent = broadcastIntent(intent, "PROGRESS");
                    progressIntent.putExtra("com.quavotix.mourad.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.quavotix.mourad.extra.TOTAL_BYTES", totalBytes);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progressIntent);
                }
            }
            // This runs after try-with-resources has closed the streams, so every byte is written
            // out. renameTo returns false rather than throwing, hence the explicit check.
            if (!partFile.renameTo(file)) {
                throw new IOException("Unable to move the download to " + file.getPath());
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Deletes the partial file if there is one. The target is not touched before the
            // rename, so with OVERWRITE an older copy survives a failed download.
            partFile.delete();
            Intent errorIntent = broadcastIntent(intent, "ERROR");
            // String.valueOf turns a null message into the text "null", so the extra is always
            // set.
            errorIntent.putExtra("com.quavotix.mourad.extra.ERROR_MESSAGE", String.valueOf(e.getMessage()));
            LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent("com.quavotix.mourad.FileDownloader.broadcast." + name);
        intent.addCategory("android.intent.category.DEFAULT");
        // Copies every request extra, so receivers can match a broadcast to its request by
        // FROM_URI or TO_PATH.
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent(request, name));
    }
}
