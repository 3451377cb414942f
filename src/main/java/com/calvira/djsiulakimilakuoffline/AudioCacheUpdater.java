/*
 * Each SET_DOWNLOADED request runs on the IntentService worker thread in the foreground. It finds
 * the map of AUDIO_CACHE_FILENAME in AudioCacheService, loads it with AudioCacheLoader.loadMap, or
 * starts an empty one when no file exists, then registers it, updates the item and writes the file
 * with AudioCacheSaver.saveMap. Once the action matches, the reply broadcast goes out whether or
 * not the save worked.
 */
package com.calvira.djsiulakimilakuoffline;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcelable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was made for, when that file is not the one
 * AudioCacheService has current: marks KEY cached at PATH in that file's map and saves it. Answers
 * SAVED or ERROR with the request's KEY, PATH and autoplay extras.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater()
    {
        super("AudioCacheUpdater");
    }

    @Override public void onCreate()
    {
        super.onCreate();
        startForeground(R.id.audio_cache_notification, AudioCacheSaver.foregroundNotification(this));
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        // Any other action returns without a reply broadcast.
        if (!"com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
        String path = intent.getStringExtra("com.example.audioplayer.extra.PATH");
        String result = "ERROR";
        try {
            // A map already in memory is used as it is, so the file is rewritten from it rather
            // than from the older file copy; a freshly loaded or created map is registered so that
            // later lookups share it.
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheLoader.loadMap(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                }
                AudioCacheService.putCacheMap(filename, map);
            }
            // Path and flag are set before the status, so a status listener called from setStatus
            // already sees the item's file and cached flag.
            map.setPath(key, path);
            map.setFlag(key, true);
            map.setStatus(key, CacheItem.CacheStatus.DOWNLOADED);
            AudioCacheSaver.saveMap(this, filename, map);
            result = "SAVED";
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.KEY", key);
        reply.putExtra("com.example.audioplayer.extra.PATH", path);
        reply.putExtra("com.example.audioplayer.extra.AUTOPLAY",
                intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false));
        // getParcelableExtra is generic, so the cast picks the Parcelable overload of putExtra; an
        // absent extra is passed on as null.
        reply.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT",
                (Parcelable) intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
