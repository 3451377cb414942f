/*
 * Each request runs on the IntentService worker thread: onCreate first puts the service in the
 * foreground, then onHandleIntent looks up the map by the FILENAME extra and, when
 * AudioCacheService holds one, writes it with saveMap. saveMap is also used by AudioCacheUpdater.
 */
package com.calvira.djsiulakimilakuoffline;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the audio cache map that AudioCacheService holds under a file name to the app's private
 * file of that name, and answers SAVED or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver()
    {
        super("AudioCacheSaver");
    }

    /** The notification of a cache service that AudioCacheService starts in the foreground. */
    static Notification foregroundNotification(Context context)
    {
        // On Android 8 and later the notification shows only if a channel with the id
        // "audio_cache" has been created beforehand.
        return new NotificationCompat.Builder(context, "audio_cache")
            .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
            .setSmallIcon(android.R.drawable.stat_sys_download)
            .build();
    }

    static void saveMap(Context context, String filename, AudioCacheMap map) throws IOException
    {
        // MODE_PRIVATE replaces the file's earlier content; the stream is closed here, since
        // AudioCacheMap.write only flushes it.
        try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    @Override public void onCreate()
    {
        super.onCreate();
        // AudioCacheUpdater uses the same notification id, so the two services share one
        // notification.
        startForeground(R.id.audio_cache_notification, foregroundNotification(this));
    }

    @Override protected void onHandleIntent(Intent intent)
    {
        String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as ERROR, so both a missing map and a failed write answer ERROR; only a completed
        // save sets SAVED.
        String result = "ERROR";
        if (map != null) {
            try {
                saveMap(this, filename, map);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.example.audioplayer.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
