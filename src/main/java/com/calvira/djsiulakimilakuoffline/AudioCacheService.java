/*
 * Keeps the download cache map (AudioCacheMap) for the current cache file name and drives helper
 * services that download items, save and load maps, and record downloads in maps that are not
 * current. Requests arrive through onStartCommand actions or the bound pass-through methods.
 * Results come back as local broadcasts to four inner receivers, which update the current map,
 * count finished downloads and rebroadcast under AudioCache actions. Each status change stamps
 * lastChangeMillis and each confirmed save stamps lastSavedMillis; comparing the two decides
 * whether the map is saved when the last active download ends or the service is destroyed. A
 * static table shares maps by file name, and startSave registers the map there before the saver
 * service starts.
 */
package com.calvira.djsiulakimilakuoffline;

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

public class AudioCacheService extends Service implements AudioCacheCallback {

    /**
     * Prefix for SharedPreferences keys: the prefix plus a cache file name marks that file as not
     * found during a merge, and queueCacheMerge reads the same key to skip it.
     */
    private static final String CACHE_HASNOTFOUND_PREF = "notfound_";

    /**
     * Static, so every instance sees the same maps keyed by cache file name; it stays null until
     * the first putCacheMap, and getCacheMap treats null as an empty table.
     */
    private static Map<String, AudioCacheMap> cacheMaps = null;

    /**
     * Capacity passed to each AudioCacheMap this service creates, in the field initializer, in
     * setCurrentFile and in onCreate.
     */
    static int defaultCacheSize() { return 1024; }

    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Incremented by startForegroundNotification; each counted DOWNLOADED, CANCELLED or ERROR
     * decrements it, and a result of zero or below is clamped to 0, triggers saveIfChanged and
     * drops the foreground notification.
     */
    private int activeDownloads;

    /**
     * Read into a local in statusListener before the null test, so the test and the call use the
     * same reference.
     */
    private StatusListener listener;

    /**
     * URIs whose download this service started or saw begin; created on the first addPending and
     * set back to null whenever it empties, so null means nothing pending.
     */
    private Set<String> pendingDownloads;

    /**
     * Name under which currentMap is kept; empty until setCurrent picks a file, and broadcast
     * handlers compare incoming cache file names against it.
     */
    private String currentFileName = "";
    /**
     * A file to load once the running save finishes; the saver receiver starts it on SAVED,
     * CANCELLED or ERROR, and startLoad clears it when it starts that name itself.
     */
    private String pendingFileName = "";
    /**
     * Name of the save in progress, or empty; startSave will not start a second save under the
     * same name, and saver broadcasts for any other name are ignored.
     */
    private String savingFileName;
    /**
     * Name of the load in progress, or empty; startLoad ignores a repeat request for it, and
     * loader CANCELLED, ERROR and FILE_NOT_FOUND results are acted on only for this name.
     */
    private String loadingFileName;
    private long lastChangeMillis;
    /**
     * Set to the time the confirmed save started, not when it finished, so changes made while it
     * ran still count. Example: save starts at 1000, a status changes at 1500, SAVED arrives at
     * 2000; lastSavedMillis becomes 1000, below 1500, so hasRecentChanges stays true.
     */
    private long lastSavedMillis;
    private long savingStartedMillis;

    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Attached to every map this service creates or adopts; turns a map's delete result into a
     * DELETED broadcast or an ERROR broadcast carrying a readable message.
     */
    private AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
    {
        @Override public void onDelete(String key, String filePath, boolean success)
        {
            if (success) {
                broadcastDeleted(key, filePath);
            } else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
            }
        }
    };

    /**
     * deleteListener is declared above, so it is already set when this initializer runs;
     * statusListener is declared below and still null here, which is why onCreate attaches it
     * afterwards.
     */
    private AudioCacheMap currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);

    /**
     * Stamps lastChangeMillis before broadcasting so hasRecentChanges reflects every status
     * change, including those made by the map itself.
     */
    private StatusListener statusListener = new StatusListener()
    {
        @Override public void onStatusChanged(String key, CacheItem.CacheStatus newStatus)
        {
            lastChangeMillis = System.currentTimeMillis();
            broadcastStatusChanged(key, newStatus);
            StatusListener l = listener;
            if (l != null) l.onStatusChanged(key, newStatus);
        }
    };

    /**
     * Each call counts one more active download; startForeground with the same id replaces the
     * shown notification, so several downloads share one notification while the count grows.
     */
    private void startForegroundNotification(Notification notification)
    {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Ignores a null or empty file name; a null map removes the entry instead, since
     * ConcurrentHashMap rejects null values.
     */
    public static void putCacheMap(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            // The table is created lazily on the first put with a usable name.
            if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
            if (cacheMaps != null) {
                if (map != null) {
                    cacheMaps.put(filename, map);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }

    /**
     * Returns null for a null or empty name, before any map has been put, or when no map is
     * registered under the name; the static reference is copied first so the null test and the
     * lookup use the same table.
     */
    public static AudioCacheMap getCacheMap(String filename)
    {
        AudioCacheMap map = null;
        if (filename != null && filename.length() > 0) {
            Map<String, AudioCacheMap> maps = cacheMaps;
            if (maps != null) {
                map = maps.get(filename);
            }
        }
        return map;
    }

    /**
     * Static and given a Context so it needs no instance state; it writes to the same
     * "AudioCacheService" preferences that queueCacheMerge reads, and apply stores asynchronously.
     */
    private static void markNotFound(Context context, String filename)
    {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    String key = CACHE_HASNOTFOUND_PREF + filename;
                    ed.putBoolean(key, true);
                    ed.apply();
                }
            }
        }
    }

    /**
     * Only the file name goes to AudioCacheSaver, so the map is registered in the static table
     * first. A save is skipped for an empty name, a null map, or a name already being saved;
     * savingStartedMillis is kept for the SAVED handler to copy into lastSavedMillis.
     */
    private void startSave(String filename, AudioCacheMap map)
    {
        if (filename != null && filename.length() > 0) {
            if (map != null && !filename.equals(savingFileName)) {
                Intent intent = new Intent(this, AudioCacheSaver.class);
                // Store in memory as well as serializing to file:
                putCacheMap(filename, map);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                savingFileName = filename;
                savingStartedMillis = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, intent);
            }
        }
    }

    /**
     * Starts AudioCacheLoader with a plain startService; a repeat request for the name already
     * loading is ignored until the loader reports back and loadingFileName is cleared.
     */
    final void startLoad(String filename)
    {
        if (filename != null && filename.length() > 0) {
            if (!filename.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                loadingFileName = filename;
                startService(intent);
                // Clearing a matching pendingFileName stops the saver receiver from starting the
                // same load a second time.
                if (filename.equals(pendingFileName)) {
                    pendingFileName = "";
                }
            }
        }
    }

    /**
     * With no registered map for the name, an empty map becomes current at once and a load is
     * started; when LOADED later arrives for the current name, setCurrentFile runs again with
     * merge set and adopts whatever map is then registered under that name.
     */
    private void setCurrentFile(String filename, boolean merge)
    {
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            map = new AudioCacheMap(defaultCacheSize(), deleteListener);
            map.statusListener = statusListener;
            putCacheMap(filename, map);
            currentMap = map;
            startLoad(filename);
        } else {
            // A map taken from the static table may have been created elsewhere, so both listeners
            // are reattached before it becomes current.
            map.deleteListener = this.deleteListener;
            map.statusListener = this.statusListener;
            // The previous current map is merged into the found one only on request and only when
            // they are different objects; merging a map into itself is skipped.
            if (merge && currentMap != null) {
                if (map != currentMap) {
                    map.merge(currentMap);
                }
            }
            currentMap = map;
        }
        currentFileName = filename;
    }

    /**
     * Called when the count of active downloads reaches zero and from onDestroy; an empty
     * currentFileName makes startSave do nothing.
     */
    private void saveIfChanged()
    {
        if (hasRecentChanges()) {
            startSave(currentFileName, currentMap);
        }
    }

    /**
     * Sent by requestDownload when an item is already cached and its file exists, in place of
     * starting a download.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * The status travels as the enum constant's name, so receivers get a String rather than the
     * enum.
     */
    private void broadcastStatusChanged(String key, CacheItem.CacheStatus newStatus)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.STATUS", newStatus.name());
        intent.putExtra("com.example.audioplayer.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastLoaded(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    final void broadcastCancelled(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Sends the ERROR action with an empty FILE and no ERROR_MESSAGE; broadcastErrorMessage sends
     * the same action with both filled.
     */
    final void broadcastError()
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    
    private boolean hasRecentChanges()
    {
        // Changes count as unsaved while the last status change is newer than the last confirmed
        // save; lastSavedMillis is set only when the saver reports SAVED for the file in
        // savingFileName, to the time that save started.
        return (lastChangeMillis > lastSavedMillis);
    }
    
    /**
     * Built once and reused, so PROGRESS updates change text and progress on the same builder; the
     * "audio_cache" id matches the channel onCreate creates on API 26 and later.
     */
    private NotificationCompat.Builder getNotificationBuilder()
    {
        if (notificationBuilder == null) {
            Context context = getApplicationContext();
            notificationBuilder = new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(getString(R.string.status_downloading))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setTicker("")
                .setOnlyAlertOnce(true)
                .setOngoing(true)
                .setShowWhen(false);
        }
        return notificationBuilder;
    }
    
    /**
     * Always saves currentMap, under whichever name is given; SAVE_CACHE with an explicit FILENAME
     * therefore writes the current map under that name.
     */
    private void saveCache(String filename)
    {
        startSave(filename, currentMap);
    }
    
    /**
     * ArraySet holds each URI at most once, so a DOWNLOADING broadcast for a URI already added by
     * requestDownload does not create a second entry.
     */
    private void addPending(String fromUri)
    {
        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(fromUri);
    }

    /**
     * Asks AudioCacheLoader to read another cache file with MERGE_AND_DELETE set; the loader
     * receiver then merges the current map into it, adopts it and deletes the file. Files marked
     * not found and the current file are skipped, and an empty name does nothing.
     */
    public final void queueCacheMerge(String filename)
    {
        if (filename.length() > 0) {
            boolean notfound = false;
            SharedPreferences prefs = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                String key = CACHE_HASNOTFOUND_PREF + filename;
                notfound = prefs.getBoolean(key, false);
            }
            if (!notfound) {
                if (!filename.equals(currentFileName)) {
                    Intent intent = new Intent(this, AudioCacheLoader.class);
                    intent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    intent.putExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", true);
                    startService(intent);
                }
            }
        }
    }

    /**
     * Each bind gets a new ServiceBinder wrapping this service, through which clients reach the
     * public pass-through methods.
     */
    @Override public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    /**
     * Receivers are registered only when their field is null, so a repeated onCreate on the same
     * instance does not register twice; the saving and loading names are reset because no save or
     * load is tracked yet.
     */
    @Override public void onCreate()
    {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26; LOW importance with lights, vibration and
        // badge off keeps the download notification quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelId = "audio_cache";
            CharSequence channelName = getString(R.string.audio_manager_notification_channel);
            int importance = NotificationManager.IMPORTANCE_LOW;
            NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a null map or AudioCacheMap.EMPTY with a fresh map, then attaches
        // statusListener, which the field initializer could not do.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY) {
            currentMap = new AudioCacheMap(defaultCacheSize(), deleteListener);
        }
        currentMap.statusListener = statusListener;
        if (downloaderReceiver == null) {
            // CATEGORY_DEFAULT is listed because an intent matches only if every category it
            // carries is in the filter, and the broadcasts handled here add that category.
            IntentFilter filter =  new IntentFilter("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter =  new IntentFilter("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter =  new IntentFilter("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }
        if (updaterReceiver == null) {
            // Results of AudioCacheUpdater, which records finished downloads in cache files other
            // than the current one.
            IntentFilter filter =  new IntentFilter("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Receivers are unregistered first so no result arrives mid-teardown; saveIfChanged then runs
     * with savingFileName already reset, so a pending change to the current file can still start a
     * save.
     */
    @Override public void onDestroy()
    {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveIfChanged();
        // The map may stay in the static table after this instance is gone, so its listeners are
        // cleared to stop calls into a destroyed service.
        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.deleteListener = null;
        }
        currentMap = null;
        super.onDestroy();
    }

    @Override public void onLowMemory()
    {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent's action; START and SET_ITEM do nothing beyond starting the
     * service, and START_NOT_STICKY keeps the system from recreating the service after it is
     * killed.
     */
    @Override public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (action.equals("com.example.audioplayer.AudioCache.action.START")) {
            // Nothing to do
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            // Falls back to the current file when no FILENAME is given. Example: no extra while
            // currentFileName is "a" saves currentMap as "a"; if both are empty, startSave
            // receives an empty or null name and does nothing.
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.example.audioplayer.extra.ONLY_IF_CHANGED", false);
            // Without ONLY_IF_CHANGED a save always starts; with it, only when a status changed
            // after the last confirmed save started.
            if (!onlyIfChanged || hasRecentChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.example.audioplayer.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
            if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0) {
                filename = currentFileName;
            }
            startLoad(filename);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.SET_ITEM")) {
            // Nothing to do
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.example.audioplayer.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false);
            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
            // The boolean result is ignored here; outcomes reach clients through the broadcasts
            // requestDownload and the receivers send.
            requestDownload(fromUri, overwrite, autoplay, playIntent);
        } else if (action.equals("com.example.audioplayer.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    /**
     * Returning true makes the system call onRebind rather than onBind when clients bind again
     * after all have unbound.
     */
    @Override public boolean onUnbind(Intent intent)
    {
        return true;
    }

    @Override public void onTaskRemoved(Intent intent)
    {
        super.onTaskRemoved(intent);
    }

    /**
     * Applies downloader results to currentMap when the download was requested for the current
     * file or its URI already has an entry in currentMap; other events are ignored, except
     * DOWNLOADED, which is also forwarded for non-current files.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            // Cache file name sent by requestDownload or cancelDownload; it lets results be
            // matched after the current file has changed.
            String filename = intent.getStringExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME");
            boolean isCurrentFile = (filename != null && filename.equals(currentFileName));
            // DOWNLOADING has no return, so control falls through to the later tests, none of
            // which match this action.
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.containsEntry(fromUri)) {
                        String destPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADING);
                        // Recording the URI as pending lets the later DOWNLOADED, CANCELLED or
                        // ERROR handling count it down.
                        addPending(fromUri);

                        broadcastDownloading(fromUri, destPath);
                    }
                }
            }
            if ("com.example.audioplayer.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.containsEntry(fromUri)) {
                        String destPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // The cached flag is set before the status, so the DOWNLOADED status
                        // change already reports a cached item.
                        currentMap.setFlag(fromUri, true);
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.DOWNLOADED);
                        // Do autoplay before broadcasting downloaded:
                        if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                            PendingIntent playIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                            if (playIntent != null) {
                                try {
                                    playIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // Do nothing
                                }
                            }
                        }
                        // Read before the URI is removed just below; read afterwards it would be
                        // false for every non-current file.
                        boolean isPending = (isCurrentFile || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, destPath);
                        // Only pending or current-file downloads decrement the count. Example: two
                        // downloads started make it 2; the first DOWNLOADED leaves 1; the second
                        // reaches 0, which saves the map if changed and removes the notification
                        // with stopForeground(true).
                        if (isPending) {
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for another cache file is handed to AudioCacheUpdater so that
                    // file's map records it; the result returns through AudioCacheUpdaterReceiver.
                    // This can run after the block above when the URI also has an entry in
                    // currentMap.
                    if (!isCurrentFile) {
                        String destPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        // Requires a non-empty cache file name, URI and destination path;
                        // otherwise the result is not forwarded.
                        if (filename != null && filename.length() > 0 && fromUri != null && fromUri.length() > 0 && destPath != null && destPath.length() > 0) {
                            Intent updaterIntent = new Intent("com.example.audioplayer.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copy the downloader's extras:
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.example.audioplayer.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.example.audioplayer.extra.PATH", destPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
                return;
            }
            // Updates the shared foreground notification in place, since notify uses the same id
            // as startForeground; the text is the last path segment.
            if ("com.example.audioplayer.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.containsEntry(fromUri))
                    {
                        long progressBytes = intent.getLongExtra("com.example.audioplayer.extra.PROGRESS_BYTES", 0L);
                        long totalBytes = intent.getLongExtra("com.example.audioplayer.extra.TOTAL_BYTES", 0L);
                        String destPath = intent.getStringExtra("com.example.audioplayer.extra.TO_PATH");
                        String msgText = "";
                        // Takes the part after the last '/' or, failing that, the last backslash.
                        // Example: "/music/a/song.mp3" gives "song.mp3"; a path with neither
                        // separator is shown whole.
                        if (destPath != null) {
                            int npos;
                            msgText = destPath;
                            npos = msgText.lastIndexOf('/');
                            if (npos < 0) npos = msgText.lastIndexOf('\\');
                            if (npos >= 0) msgText = msgText.substring(npos + 1);
                        }
                        Notification notification = getNotificationBuilder()
                            .setContentText(msgText)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // A cancelled download keeps its map entry with status CANCELLED; only current-file or
            // pending downloads are counted down.
            if ("com.example.audioplayer.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.containsEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.CANCELLED);
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            // Broadcasts the downloader's message when it sent one, otherwise the bare ERROR, then
            // counts the download down the same way as CANCELLED.
            if ("com.example.audioplayer.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.example.audioplayer.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0)
                {
                    if (isCurrentFile || currentMap.containsEntry(fromUri)) {
                        currentMap.setStatus(fromUri, CacheItem.CacheStatus.ERROR);
                        String errMsg = intent.getStringExtra("com.example.audioplayer.extra.ERROR_MESSAGE");
                        if (errMsg != null && errMsg.length() > 0) {
                            broadcastErrorMessage(fromUri, errMsg);
                        } else {
                            broadcastError();
                        }
                        if (isCurrentFile || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) pendingDownloads = null;
                            }
                            if (--activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads into non-current cache files; a key is still
     * pending here only if the downloader receiver left it, that is when the URI had no entry in
     * currentMap, so each counted download is decremented once.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    String destPath = intent.getStringExtra("com.example.audioplayer.extra.PATH");
                    // Do autoplay before broadcasting downloaded:
                    if (intent.getBooleanExtra("com.example.audioplayer.extra.AUTOPLAY", false)) {
                        PendingIntent playIntent = intent.getParcelableExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT");
                        if (playIntent != null) {
                            try {
                                playIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                // Do nothing
                            }
                        }
                    }
                    // Both branches broadcast DOWNLOADED; a pending key additionally leaves the
                    // pending set and lowers the active count.
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        broadcastDownloaded(key, destPath);
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, destPath);
                    }
                }
            } else
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else
            if ("com.example.audioplayer.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.example.audioplayer.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        if (--activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Acts only on results for savingFileName, which also drops stale results from earlier saves;
     * each outcome clears it and starts any load waiting in pendingFileName.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    // Uses the save's start time; see the lastSavedMillis note for why.
                    lastSavedMillis = savingStartedMillis;
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.example.audioplayer.AudioCache.broadcast.SAVED");
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.example.audioplayer.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(savedIntent);
                    savingFileName = "";
                    // The waiting load starts only after the save has ended, so the file is not
                    // read while it is being written.
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastCancelled(filename);
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else
            if ("com.example.audioplayer.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(savingFileName)) {
                    broadcastError();
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoad(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheLoader results, for ordinary loads of the current file and for merge loads
     * started by queueCacheMerge.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                    // Merge load: the other file's map, looked up by name in the static table,
                    // receives the current map's items, becomes current under currentFileName, and
                    // the other file is deleted, marked not found and dropped from the table.
                    if (mergeAndDelete) {
                        if (filename.length() > 0 && !filename.equals(currentFileName)) {
                            AudioCacheMap otherMap = getCacheMap(filename);
                            if (otherMap != null) {
                                otherMap.deleteListener = AudioCacheService.this.deleteListener;
                                otherMap.statusListener = AudioCacheService.this.statusListener;
                                if (otherMap != currentMap && currentMap != null) {
                                    otherMap.merge(currentMap);
                                }
                                currentMap = otherMap;
                                // Registering under the current name makes the adopted map the one
                                // later lookups and saves use for that name.
                                putCacheMap(currentFileName, currentMap);
                                // Clean up: delete file, remove from memory, mark as not found
                                File cachePath = getFileStreamPath(filename);
                                String absPath = cachePath.getAbsolutePath();
                                if (cachePath.exists()) {
                                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                                    {
                                        @Override public void onDeleteResult(boolean success) { /* Do nothing */ }
                                    });
                                    fileDeleteTask.execute(absPath);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if (filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Stamped so hasRecentChanges is true and the merged map gets
                                // saved under the current name.
                                lastChangeMillis = System.currentTimeMillis();
                                // Broadcast as loaded:
                                broadcastLoaded(filename);
                            }
                        }
                    } else
                    if (filename.equals(currentFileName)) {
                        // With merge set, items recorded in the interim map since the load began
                        // are merged into the loaded map; if the loader did not replace the
                        // registered map, it is the same object and no merge happens.
                        setCurrentFile(filename, true);
                        if (filename.equals(pendingFileName)) {
                            pendingFileName = "";
                        }
                        lastChangeMillis = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFileName = "";
                    }
                }
            } else
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastCancelled(filename);
                    loadingFileName = "";
                }
            } else
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Mark as not found so the merge is not queued again:
                    markNotFound(AudioCacheService.this, filename);
                } else
                if (filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            } else
            if ("com.example.audioplayer.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.example.audioplayer.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.example.audioplayer.extra.MERGE_AND_DELETE", false);
                // A failed merge load is dropped without a broadcast and is not marked not found,
                // so a later queueCacheMerge can try it again.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {
                    broadcastError();
                    loadingFileName = "";
                }
            }
        }
    }

    // Provide service API with pass-throughs to the AudioCacheMap for the current track

    public final void setCurrent(String currentFName)
    {
        // An empty name does nothing and the same name keeps the map. With no current name yet,
        // the new file is adopted with merge, carrying over items recorded before any file was
        // set. Otherwise the old map is registered and saved under its name, then the new file
        // becomes current without merging. Example: current "a", setCurrent("b") saves "a", then
        // loads or reuses "b".
        if (currentFName.length() > 0) {
            // When there is already a current map, different from this parameter, need to save it:
            if (currentMap != null) {
                if (!currentFName.equals(currentFileName)) {
                    if (currentFileName != null && currentFileName.length() > 0) {
                        putCacheMap(currentFileName, currentMap);
                        saveCache(currentFileName);
                    } else {
                        setCurrentFile(currentFName, true);
                        return;
                    }
                } else {
                    return; // Exit if map is ok
                }
            }
            setCurrentFile(currentFName, false);
        }
    }

    public final boolean isCached(String key)
    {
        // Without a current map, as after onDestroy, these pass-throughs return false, an empty
        // string or an empty item instead of failing.
        boolean cached = false;
        if (currentMap != null) {
            cached = currentMap.isCached(key);
        }
        return cached;
    }

    public final boolean hasCacheEntry(String key)
    {
        boolean haveEntry = false;
        if (currentMap != null) {
            haveEntry = currentMap.containsEntry(key);
        }
        return haveEntry;
    }

    public final void setItemFlag(String key, boolean bCached)
    {
        if (currentMap != null) {
            currentMap.setFlag(key, bCached);
        }
    }

    public final void setItemStatus(String key, CacheItem.CacheStatus status)
    {
        if (currentMap != null) {
            currentMap.setStatus(key, status);
        }
    }

    public final void setItemStatusWithProgress(String key, int progress, CacheItem.CacheStatus status)
    {
        if (currentMap != null) {
            currentMap.setStatusWithProgress(key, progress, status);
        }
    }

    public final void setItemProgress(String key, int progress)
    {
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    public final CacheItem getItem(String key)
    {
        if (currentMap != null) {
            return currentMap.getItem(key);
        }
        // Returns CacheItem.empty() rather than null, so callers need no null check.
        return CacheItem.empty();
    }

    /**
     * Returns true when the key is already pending, when its file already exists, or when a
     * download starts; false when there is no map or key, or no connectivity. overwrite only
     * bypasses the already-cached check, and a cached item whose file is gone is downloaded again.
     */
    public final boolean requestDownload(String key, boolean overwrite, boolean autoplay, PendingIntent playIntent)
    {
        if (isPending(key)) {
            return true;
        }

        if (currentMap == null || key == null || key.length() == 0) {
            return false;
        }

        if (!overwrite && isCached(key)) {
            String filePath = getItemPath(key);
            File file = new File(filePath);
            if (file.exists()) {
                // An item found on disk is set READY and ALREADY_IN_CACHE is broadcast, instead of
                // a download starting.
                setItemStatus(key, CacheItem.CacheStatus.READY);
                broadcastAlreadyInCache(key, filePath);
                return true;
            }
        }

        if (ConnectivityUtils.isConnected(this)) {
            // Only a download that starts bumps activeDownloads and goes foreground; its DOWNLOADED,
            // CANCELLED or ERROR broadcast brings the count down again.
            startForegroundNotification(getNotificationBuilder()
                .setContentText("")
                .build());
            // QUEUED is set before the path is created, so listeners see the item waiting before
            // the downloader starts.
            setItemStatus(key, CacheItem.CacheStatus.QUEUED);
            File dir = new File(getDirectory());
            dir.mkdirs();
            // The path created for the key is stored in the map first, so getItemPath below
            // returns that same path for TO_PATH.
            String filePath = currentMap.createPath(key);
            currentMap.setPath(key, filePath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
            intent.putExtra("com.example.audioplayer.extra.TO_PATH", getItemPath(key));
            intent.putExtra("com.example.audioplayer.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra("com.example.audioplayer.extra.AUTOPLAY", autoplay);
            // Sends the cache file name current at request time, which the downloader receiver
            // later compares with currentFileName.
            intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", this.currentFileName);
            intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
            if (playIntent != null) {
                intent.putExtra("com.example.audioplayer.extra.AUTOPLAY_INTENT", playIntent);
            }
            // The downloader is sent OVERWRITE false whatever the caller passed.
            intent.putExtra("com.example.audioplayer.extra.OVERWRITE", false);
            ArrayList<String> strList = new ArrayList<>();
            // The downloader's UNACCEPTABLE_MIME_TYPES list carries text/html, because audio data
            // is expected.
            strList.add("text/html"); // Drop if redirected to html, as would expect audio data
            intent.putStringArrayListExtra("com.example.audioplayer.extra.UNACCEPTABLE_MIME_TYPES", strList);
            startService(intent);
            // Record as pending:
            addPending(key);
            return true;
        }
        return false;
    }

    public final String getItemPath(String key)
    {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getPath(key);
        }
        return path;
    }

    /**
     * Shorthand for requestDownload without overwrite, autoplay or play intent.
     */
    public final boolean downloadItem(String key)
    {
        return requestDownload(key, false, false, null);
    }

    /**
     * Only QUEUED or DOWNLOADING items send a cancel to FileDownloader; the outcome returns as a
     * CANCELLED broadcast to FileDownloaderReceiver.
     */
    public final void cancelDownload(String key)
    {
        if (currentMap != null && key != null && key.length() > 0) {
            CacheItem.CacheStatus status = currentMap.getStatus(key);
            if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING) {
                Intent intent = new Intent("com.example.audioplayer.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                intent.putExtra("com.example.audioplayer.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.example.audioplayer.extra.AUDIO_CACHE_FILENAME", currentFileName);
                startService(intent);
            }
        }
    }

    /**
     * Returns true whenever the device is connected and the item is cached, even if no path is
     * stored; a file on disk is deleted asynchronously, and the map is updated only after a
     * successful delete.
     */
    public final boolean deleteItem(String key)
    {
        if (currentMap == null || key == null || key.length() == 0) {
            return false;
        }
        if (ConnectivityUtils.isConnected(this) && isCached(key)) {
            final String filePath = getItemPath(key);
            if (filePath != null && filePath.length() > 0) {
                File file = new File(filePath);
                if (file.exists()) {
                    FileDeleteTask fileDeleteTask = new FileDeleteTask(new FileDeleteTask.DeleteListener()
                    {
                        @Override public void onDeleteResult(boolean success)
                        {
                            // On success the item is marked not cached and READY, then DELETED is
                            // broadcast; the callback re-checks currentMap because onDestroy may
                            // have cleared it meanwhile.
                            if (success) {
                                if (currentMap != null) {
                                    currentMap.setFlag(key, false);
                                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                                }
                                Intent intent = new Intent();
                                intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra("com.example.audioplayer.extra.FROM_URI", key);
                                intent.putExtra("com.example.audioplayer.extra.TO_PATH", filePath);
                                localBroadcastManager.sendBroadcast(intent);
                            } else {
                                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
                            }
                        }
                    });
                    fileDeleteTask.execute(filePath);
                } else {
                    // When the file is already gone, the entry is reset at once and no DELETED
                    // broadcast is sent.
                    currentMap.setFlag(key, false);
                    currentMap.setStatus(key, CacheItem.CacheStatus.READY);
                }
            }
            return true;
        }
        return false;
    }

    public final String getItemKey(String key)
    {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getKey(key);
        }
        return path;
    }

    public final String getDirectory()
    {
        String path = "";
        if (currentMap != null) {
            path = currentMap.getDirectory();
        }
        return path;
    }

    /**
     * Safe for a null URI and for the null set that means nothing is pending.
     */
    final boolean isPending(String fromUri)
    {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    // Provide LocalBroadcastManager calls with common code:

    final void broadcastDownloaded(String fromUri, String destPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloading(String fromUri, String destPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", destPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.FROM_URI", fromUri);
        intent.putExtra("com.example.audioplayer.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Shares the ERROR action with broadcastError but carries the message and the key in FILE, so
     * receivers can tell which item failed.
     */
    final void broadcastErrorMessage(String key, String errMsg)
    {
        Intent intent = new Intent();
        intent.setAction("com.example.audioplayer.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.example.audioplayer.extra.ERROR_MESSAGE", errMsg);
        intent.putExtra("com.example.audioplayer.extra.FILE", key);
        localBroadcastManager.sendBroadcast(intent);
    }
}
