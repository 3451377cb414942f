/*
 * Runs each request on the IntentService worker thread, one at a time: it parses the private file
 * named by the FILENAME extra with AudioCacheMap.read, capped at
 * AudioCacheService.defaultCacheSize() entries, and stores the result with
 * AudioCacheService.putCacheMap before telling listeners through a local broadcast. loadMap is
 * shared with AudioCacheUpdater.
 */
package com.calvira.djsiulakimilakuoffline;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the app's private audio cache file of a name into a map that AudioCacheService then holds
 * under that name, and answers LOADED, FILE_NOT_FOUND or ERROR, echoing MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader()
    {
        super("AudioCacheLoader");
    }

    /**
     * The stream is closed even when parsing throws; a FileNotFoundException from openFileInput
     * reaches the caller unwrapped, which lets callers treat a missing file apart from an
     * unreadable one.
     */
    static AudioCacheMap loadMap(Context context, String filename) throws IOException
    {
        try (InputStream in = context.openFileInput(filename)) {
            return AudioCacheMap.read(in, AudioCacheService.defaultCacheSize());
        }
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        String result;
        try {
            AudioCacheService.putCacheMap(filename, loadMap(this, filename));
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        // The action ends in the result, for example
        // "com.example.audioplayer.AudioCacheLoader.broadcast.LOADED"; since the intent carries
        // CATEGORY_DEFAULT, a receiver's filter must list that category to match.
        Intent reply = new Intent("com.example.audioplayer.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        reply.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
