/*
 * Finds out what is at a track's location on a worker thread. A network URL gets an HTTP HEAD
 * request and anything else is checked as a local file path; either gives a TrackInfo with source,
 * content type and length. start spawns the thread that runs load, and callbacks arrive on that
 * thread. cancel only sets a flag: it silences later callbacks but does not stop a request under
 * way.
 */
package com.calvira.djsiulakimilakuoffline;

import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Finds out, on a worker thread, what is at a track's URL (by an HTTP HEAD request) or path.
 * The listener hears onTrackInfo with the result; on failure first onStatus with -3 (not found)
 * or -1 (any other failure), then onTrackInfo(null). A cancelled loader reports nothing more.
 */
final class TrackInfoLoader {
    interface Listener {
        void onTrackInfo(TrackInfo trackInfo);

        void onStatus(String message, int code);
    }

    private final String location;
    private final Listener listener;
    /**
     * Volatile because cancel runs on the caller's thread while load reads the flag on the worker.
     */
    private volatile boolean cancelled;

    TrackInfoLoader(String location, Listener listener) {
        this.location = location;
        this.listener = listener;
    }

    void start() {
        new Thread(this::load, "TrackInfoLoader").start();
    }

    void cancel() {
        cancelled = true;
    }

    private void load() {
        TrackInfo info = null;
        try {
            // URLUtil.isNetworkUrl accepts http and https URLs; every other location goes to the
            // file check.
            info = URLUtil.isNetworkUrl(location) ? head(location) : file(location);
        } catch (FileNotFoundException e) {
            status(e.getMessage(), -3);
        } catch (IOException e) {
            // String.valueOf turns a null message into the text "null".
            status(String.valueOf(e.getMessage()), -1);
        }
        // After a failure info is still null, so the listener hears onTrackInfo(null) after the
        // status.
        if (!cancelled) {
            listener.onTrackInfo(info);
        }
    }

    private void status(String message, int code) {
        if (!cancelled) {
            listener.onStatus(message, code);
        }
    }

    private static TrackInfo head(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod("HEAD");
            int code = connection.getResponseCode();
            // 404 and 410 both count as not found and map to -3; any other code of 400 or above
            // becomes the general -1 failure.
            if (code == HttpURLConnection.HTTP_NOT_FOUND || code == HttpURLConnection.HTTP_GONE) {
                throw new FileNotFoundException("Not found: " + url);
            }
            if (code >= 400) {
                throw new IOException("HTTP " + code + ": " + url);
            }
            // getContentLengthLong gives -1 when the server sends no length, which
            // TrackInfo.hasTags treats as no tags.
            return new TrackInfo(url, connection.getContentType(), connection.getContentLengthLong());
        } finally {
            connection.disconnect();
        }
    }

    private static TrackInfo file(String path) throws FileNotFoundException {
        File file = new File(path);
        if (!file.isFile()) {
            throw new FileNotFoundException("Not found: " + path);
        }
        // The type is guessed from the file name alone and may be null; the length is the file's
        // size on disk.
        return new TrackInfo(path, URLConnection.guessContentTypeFromName(path), file.length());
    }
}
