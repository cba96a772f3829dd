/*
 * Keeps a map from remote audio URIs to local files for the selected cache file, and drives the
 * helper services that fill and persist it. FileDownloader fetches files, AudioCacheLoader reads a
 * cache file, AudioCacheSaver writes one, and AudioCacheUpdater records a download into a cache
 * file that is not selected. Requests arrive through onStartCommand actions or bound calls and go
 * out as service intents. Results come back as local broadcasts caught by four inner receivers,
 * which update the shared currentCache, pendingDownloads and counters and rebroadcast under the
 * AudioCache.broadcast actions. The foreground notification stays up while activeDownloadCount is
 * above zero, and unsaved changes are written when that count reaches zero or the service is
 * destroyed.
 */
package com.bramerio.terpopuler.offline.terbaru;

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

import com.bramerio.terpopuler.offline.terbaru.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound clients reach this instance through the ServiceBinder returned by onBind. The public
 * accessors act on currentCache and return an empty value when it is null, as it is after
 * onDestroy.
 */
public class AudioCacheService extends Service implements CacheLoader {
    /**
     * Static, so every instance of the service shares it, keyed by cache filename. putCache
     * creates it lazily as a ConcurrentHashMap, so getCache returns null before the first put.
     */
    private static Map<String, AudioCacheMap> caches;
    /**
     * Optional listener that cacheListener forwards each item state change to after sending the
     * local broadcast; it is skipped while null.
     */
    private CacheStatusCallback statusListener;
    /**
     * Set in onCreate. Every broadcast this class sends or receives goes through it, so only
     * receivers registered in this app process see them.
     */
    LocalBroadcastManager localBroadcastManager;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Name of the cache file that currentCache belongs to. Empty means none is selected yet, and
     * then selectCache adopts the next name without saving and merges the unnamed map into it.
     */
    private String currentFilename = "";
    /**
     * Name handed to AudioCacheSaver whose reply has not arrived yet. startSaving refuses a second
     * save of the same name while it is set, and AudioCacheSaverReceiver clears it on SAVED,
     * CANCELLED or ERROR.
     */
    private String savingFilename;
    /**
     * Name handed to AudioCacheLoader whose reply has not arrived yet. loadCache skips a repeat of
     * it, and the loader receiver clears it once the matching reply is handled.
     */
    private String loadingFilename;
    /**
     * A cache file to load once the running save reports back. The saver receiver loads and clears
     * it, and loadCache clears it when that name is loaded directly.
     */
    private String queuedFilename = "";
    /**
     * Downloads started with a foreground notification and not yet settled.
     * startForegroundNotification raises it, and finished, cancelled or failed results lower it
     * and clamp it at zero. At zero, pending changes are saved and the foreground state is
     * dropped.
     */
    private int activeDownloadCount;
    /**
     * Wall-clock millis of the last item change, load or merge. hasChanges compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when AudioCacheSaver reports SAVED for the name being saved, so a cancelled or
     * failed save leaves hasChanges true.
     */
    private long lastSaveTime;
    /**
     * URIs handed to FileDownloader or seen starting a download. It is null rather than empty:
     * every removal resets it to null when the set empties, so each reader checks for null first.
     */
    private Set<String> pendingDownloads;

    /**
     * Counts one more active download and posts the notification under a fixed id, so repeated
     * calls replace one notification instead of adding more. Each call needs one matching
     * decrement in a receiver before stopForeground runs.
     */
    private void startForegroundNotification(Notification notification) {
        activeDownloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Capacity passed to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    /**
     * Asks AudioCacheLoader to read the named cache file; AudioCacheLoaderReceiver handles the
     * LOADED, FILE_NOT_FOUND, CANCELLED or ERROR reply. A null or empty name, or the name already
     * loading, is ignored, so two calls for one file start a single load.
     */
    final void loadCache(String filename) {
        if (filename != null
                && filename.length() > 0
                && !filename.equals(loadingFilename)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
            // Recorded so that the loader receiver can match the reply to this request.
            loadingFilename = filename;
            startService(intent);
            // A direct load of the queued name makes the load queued behind a save unnecessary.
            if (filename.equals(queuedFilename))
                queuedFilename = "";
        }
    }

    /**
     * Records in private preferences that a cache file is gone, under the key notfound_ plus its
     * name; mergeAndDelete reads the same key and skips such files. apply writes the change in the
     * background.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences sp = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                SharedPreferences.Editor editor = sp.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Registers the map under its name in the static caches map, then starts AudioCacheSaver as a
     * foreground service with only the filename. The reply goes to AudioCacheSaverReceiver. A
     * repeat for the name already saving is dropped.
     */
    private void startSaving(String filename, AudioCacheMap cache) {
        if (filename != null
                && filename.length() > 0
                && cache != null
                && !filename.equals(savingFilename)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            putCache(filename, cache);
            intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, intent);
        }
    }

    /**
     * Makes the map registered under filename the current one. If none is registered, it starts an
     * empty map, registers it and asks the loader to fill it. Otherwise it hooks this service's
     * listeners onto the existing map and, with fallback set, first merges in the entries of the
     * map being replaced, so items tracked before the switch are kept.
     */
    private void switchCache(String filename, boolean fallback) {
        AudioCacheMap cache = getCache(filename);
        if (cache == null) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
            currentCache.cacheStatusListener = cacheListener;
            putCache(filename, currentCache);
            loadCache(filename);
        } else {
            cache.cacheMapListener = mapListener;
            cache.cacheStatusListener = cacheListener;
            // The identity check keeps a map from being merged into itself when it is already
            // current.
            if (fallback && currentCache != null && cache != currentCache) {
                cache.mergeFrom(currentCache);
            }
            currentCache = cache;
        }
        currentFilename = filename;
    }

    /**
     * With an empty currentFilename, startSaving does nothing, so the unnamed startup map is never
     * written.
     */
    private void saveIfChanged() {
        if (hasChanges()) {
            startSaving(currentFilename, currentCache);
        }
    }

    /**
     * Uses the same FROM_URI and TO_PATH extras as a DOWNLOADED broadcast, so listeners can read
     * both replies the same way.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private boolean hasChanges() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * Built once and reused, so progress updates change a single builder. setOnlyAlertOnce keeps
     * the frequent progress notify calls from alerting again. The channel id matches the one
     * created in onCreate.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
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
     * Saves currentCache under the given name even when it differs from currentFilename, so
     * callers pass the name the current map belongs to.
     */
    private void saveCache(String filename) {
        startSaving(filename, currentCache);
    }

    /**
     * Called by an AudioCacheMap when it has deleted an item's file, and turns the outcome into a
     * DELETED or ERROR broadcast. It must be declared before currentCache, whose initializer reads
     * it, because fields initialize in declaration order.
     */
    private AudioCacheMap.CacheMapListener mapListener = (String uri, String path, boolean success) -> {
        if (success) {
            broadcastDeleted(uri, path);
        } else {
            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
        }
    };

    /**
     * Starts as an unnamed map so items can be tracked before a cache file is selected. onDestroy
     * sets it to null, which is why every accessor checks it.
     */
    private AudioCacheMap currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);

    /**
     * Installed on every map this service makes current. Each item state change stamps
     * lastChangeTime, which is what makes hasChanges true. It then broadcasts STATUS_CHANGE with
     * the state's enum name and the reported name in the FILE extra.
     */
    private CacheStatusCallback cacheListener = (filename, state) -> {
        lastChangeTime = System.currentTimeMillis();
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.STATUS", state.name());
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILE", filename);
        localBroadcastManager.sendBroadcast(intent);
        if (statusListener != null) {
            statusListener.onStatusChanged(filename, state);
        }
    };

    /**
     * Being a set, ArraySet ignores a duplicate add, so a DOWNLOADING broadcast for a URI already
     * added by download leaves one entry.
     */
    private void addPendingDownload(String uri) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    /**
     * This and the other item setters do nothing when currentCache is null, which is the case
     * after onDestroy.
     */
    public final void setItemSize(String uri, int size) {
        if (currentCache != null) {
            currentCache.setSize(uri, size);
        }
    }

    public final void setItemSizeAndState(String uri, int size, CacheState state) {
        if (currentCache != null) {
            currentCache.setSizeAndState(uri, size, state);
        }
    }

    public final void setItemState(String uri, CacheState state) {
        if (currentCache != null) {
            currentCache.setState(uri, state);
        }
    }

    /**
     * Shared by the downloader and updater receivers to announce a finished file.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    public final void setItemFlag(String uri, boolean flag) {
        if (currentCache != null) {
            currentCache.setFlag(uri, flag);
        }
    }

    /**
     * This returns true when the uri is already pending, already cached with its file present, or
     * handed to FileDownloader. It returns false when there is no cache, the uri is empty, or
     * CachePolicy refuses. Only a request handed to FileDownloader raises activeDownloadCount,
     * since only its result lowers it again.
     */
    public final boolean download(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already in flight counts as accepted, with no second download and no second
        // increment of the count.
        if(isPending(uri)) return true;
        if(currentCache != null
                && uri != null
                && uri.length() > 0) {
            // Without overwrite, an item marked downloaded is reused only if its file still
            // exists; a missing file falls through to a new download.
            if (!overwrite && currentCache.isDownloaded(uri)) {
                String toPath = currentCache.getPath(uri);
                File file = new File(toPath);
                if(file.exists()) {
                    // Setting READY goes through cacheListener, so it also stamps lastChangeTime
                    // and broadcasts STATUS_CHANGE.
                    currentCache.setState(uri, CacheState.READY);
                    broadcastAlreadyInCache(uri, toPath);
                    return true;
                }
            }
            // When CachePolicy refuses, nothing is queued, no count changes and false is returned.
            if (CachePolicy.isAllowed()) {
                currentCache.setState(uri, CacheState.QUEUED);
                // The result of mkdirs is not checked, so a directory that already exists is fine.
                new File(currentCache.getDirectory()).mkdirs();
                String toPath = currentCache.createPath(uri);
                // Stored in the map before the intent is built, and the TO_PATH extra reads it
                // back from the map.
                currentCache.setPath(uri, toPath);
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", uri);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH", currentCache.getPath(uri));
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file selected now. The receivers compare this
                // tag with currentFilename to tell whether the result belongs to the current map
                // or to another cache file.
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.OVERWRITE", false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.bramerio.terpopuler.offline.terbaru.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
                // The notification goes up, raising the count, before the downloader starts, and
                // the URI is added to the pending set after it. Both mark the request as one whose
                // later result must be counted down.
                startForegroundNotification(getNotificationBuilder()
                        .setContentText("")
                        .build());
                startService(intent);
                addPendingDownload(uri);
                return true;
            }
        }
        return false;
    }

    public final String getCacheDirectory() {
        if (currentCache != null) {
            return currentCache.getDirectory();
        }
        return "";
    }

    /**
     * Registers a map by name in the static map shared across instances, or removes the entry when
     * the map is null; a null or empty name does nothing.
     */
    public static void putCache(String filename, AudioCacheMap cache) {
        if(filename != null && filename.length() > 0) {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }

    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", fromUri);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Generic ERROR with an empty FILE extra and no message, used when there is nothing more
     * specific to report.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null for a null or empty name, before any putCache call, or for a name that is not
     * registered.
     */
    public static AudioCacheMap getCache(String filename) {
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    /**
     * Asks AudioCacheLoader to load another cache file with MERGE_AND_DELETE set. The loader
     * receiver then merges the current map into the loaded one, makes that map current under the
     * current name, and deletes the other file. The current file is not loaded this way, so it is
     * never merged into itself.
     */
    public final void mergeAndDelete(String filename) {
        if(filename.length() > 0) {
            // cache files already reported missing are skipped
            boolean notFound = false;
            SharedPreferences sp = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (sp != null) {
                notFound = sp.getBoolean("notfound_" + filename, false);
            }
            if (!notFound && !filename.equals(currentFilename)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.MERGE_AND_DELETE", true);
                startService(intent);
            }
        }
    }

    /**
     * Unlike broadcastError, this carries a readable message and the file or URI it concerns.
     */
    final void broadcastErrorMessage(String fromFile, String message) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILE", fromFile);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Switching away from a named cache first registers and saves the old map under its old name,
     * then loads or reuses the new one without merging. Switching from the unnamed startup map
     * merges it into the new one instead, so nothing is saved under an empty name. Example: with
     * current a, selecting b saves a, then looks up b in caches and, if absent, starts a new empty
     * map and loads b into it.
     */
    public final void selectCache(String filename) {
        if (filename.length() > 0) {
            if (currentCache != null) {
                if (filename.equals(currentFilename)) return;
                if (currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                } else {
                    putCache(currentFilename, currentCache);
                    saveCache(currentFilename);
                }
            }
            // Also reached when currentCache is null after onDestroy; no save happens then.
            switchCache(filename, false);
        }
    }

    final boolean isPending(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * A plain download without overwrite or autoplay that returns the same accepted flag.
     */
    public final boolean enqueueDownload(String uri) {
        return download(uri, false, false, null);
    }

    /**
     * A cancel is sent only for an item the map shows as QUEUED or DOWNLOADING.
     * FileDownloaderReceiver lowers the count when a CANCELLED broadcast for that URI arrives.
     */
    public final void cancelDownload(String uri) {
        if (currentCache != null
                && uri != null
                && uri.length() > 0) {
            CacheState state = currentCache.getState(uri);
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {
                Intent intent = new Intent("com.bramerio.terpopuler.offline.terbaru.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", uri);
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    /**
     * The delete of an existing file runs asynchronously, so true means the request was accepted,
     * not that the file is gone. A failure is reported later by an ERROR broadcast. A missing file
     * only clears the flag and resets the state to READY, with no DELETED broadcast.
     */
    public final boolean deleteItem(String uri) {
        if (currentCache != null
                && uri != null
                && uri.length() > 0
                && CachePolicy.isAllowed()
                && currentCache.isDownloaded(uri)) {
            String path = currentCache.getPath(uri);
            if(path != null && path.length() > 0) {
                File file = new File(path);
                if (file.exists()) {
                    // This callback runs after the delete finishes, perhaps after onDestroy has
                    // cleared currentCache, so it updates the map that held the item.
                    AudioCacheMap cache = currentCache;
                    new FileDeleteTask((success) -> {
                        if (success) {
                            cache.setFlag(uri, false);
                            cache.setState(uri, CacheState.READY);
                            broadcastDeleted(uri, path);
                        } else {
                            broadcastErrorMessage(uri, getString(R.string.unable_to_delete_file, path));
                        }
                    }).execute(path);
                } else {
                    currentCache.setFlag(uri, false);
                    currentCache.setState(uri, CacheState.READY);
                }
            }
            // Also reached when the stored path is empty, in which case nothing changed.
            return true;
        }
        return false;
    }

    /**
     * Returns CacheItem.empty() rather than null when there is no current map.
     */
    public final CacheItem getItem(String uri) {
        if (currentCache != null) {
            return currentCache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        if (currentCache != null) {
            return currentCache.hasItem(uri);
        }
        return false;
    }

    public final boolean isDownloaded(String uri) {
        if (currentCache != null) {
            return currentCache.isDownloaded(uri);
        }
        return false;
    }

    /**
     * Returns an empty string, not null, when there is no current map; getItemUri below does the
     * same.
     */
    public final String getItemPath(String uri) {
        if (currentCache != null) {
            return currentCache.getPath(uri);
        }
        return "";
    }

    public final String getItemUri(String uri) {
        if (currentCache != null) {
            return currentCache.getUri(uri);
        }
        return "";
    }

    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Used both for a cancelled load and for a cancelled save, with the cache filename as the only
     * extra.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Each bind returns a new ServiceBinder wrapping this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    /**
     * Sets up the base audio directory, the notification channel, the current map's status
     * listener and the four local receivers before any command is handled.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        // getExternalFilesDir returns null when shared storage is unavailable, so an audio folder
        // under internal storage is used then.
        AudioCacheMap.setBaseDirectory(getExternalFilesDir("audio") != null ? getExternalFilesDir("audio") : new File(getFilesDir(), "audio"));
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from Android O onward; the id must match the one in
        // getNotificationBuilder. Low importance with no lights, vibration or badge keeps progress
        // updates quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.audio_manager_notification_channel);
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    channelName, NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // Replaces a missing map or the shared EMPTY_MAP with a fresh one so item updates have
        // somewhere to go.
        if (currentCache == null || currentCache == AudioCacheMap.EMPTY_MAP) {
            currentCache = new AudioCacheMap(defaultCacheSize(), mapListener);
        }
        // The field initializer gives the map only mapListener, so the status listener is attached
        // here.
        currentCache.cacheStatusListener = cacheListener;
        // These null checks keep a receiver from being registered twice on the same instance.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, filter);
                // Reset together with the receiver registration, as onDestroy does when it
                // unregisters.
                savingFilename = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    /**
     * Unregisters the receivers, then saves unsaved changes, detaches this service's listeners
     * from the map and drops it. Because the saver receiver is already gone, the reply to this
     * last save is not handled by this instance. A map registered in the static caches map stays
     * there.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before currentCache is cleared, since startSaving needs the map.
        saveIfChanged();
        if(currentCache != null) {
            // Detaching the listeners stops a map held in the static caches map from calling back
            // into a destroyed service.
            currentCache.cacheStatusListener = null;
            currentCache.cacheMapListener = null;
        }
        currentCache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action, and unknown actions fall through to the return.
     * START_NOT_STICKY means the system does not recreate the service to redeliver a command after
     * killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.START")) {
            // starting the service needs no further work
        } else if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
            // A missing or empty FILENAME means the current cache file.
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED set, the save runs only when hasChanges is true; without it,
            // the save runs regardless.
            if (!intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.ONLY_IF_CHANGED", false) || hasChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
            if ((filename == null || filename.length() == 0)
                    && currentFilename != null && currentFilename.length() > 0) {
                filename = currentFilename;
            }
            loadCache(filename);
        } else if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.SET_ITEM")) {
            // setting an item is not handled here
        } else if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT");
            // The boolean result is dropped, since callers learn the outcome through broadcasts.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.bramerio.terpopuler.offline.terbaru.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
            deleteItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true asks the system to call onRebind when a client binds again.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles replies from AudioCacheUpdater, which records downloads into a cache file other than
     * the current one. A SAVED reply fires the autoplay intent if asked and announces the
     * download, and settles the count when the URI was pending here. CANCELLED and ERROR replies
     * settle the count only for pending URIs.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.KEY");
                if(uri != null && uri.length() > 0) {
                    String path = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);
                    if(autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent is ignored so the bookkeeping below
                                // still runs.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) { }
                        }
                    }
                    // Only a pending URI lowers the count, matching the single increment made when
                    // it was queued.
                    if(isPending(uri)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        // Example: with two downloads running the count is 2. This reply lowers it
                        // to 1 and keeps the notification; the next one lowers it to 0, saves
                        // changes and removes the notification.
                        activeDownloadCount--;
                        if (activeDownloadCount <= 0) {
                            activeDownloadCount = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // Same settling as for SAVED, but with no broadcast to listeners.
                String uri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.KEY");
                if(uri != null && uri.length() > 0
                && isPending(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            } else if("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.KEY");
                if(uri != null && uri.length() > 0
                && isPending(uri)) {
                    if(pendingDownloads != null) {
                        pendingDownloads.remove(uri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloadCount--;
                    if (activeDownloadCount <= 0) {
                        activeDownloadCount = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader progress and results to the current map. A broadcast is handled when
     * it is tagged with the current cache filename or the current map already holds the URI. A
     * DOWNLOADED result tagged with another cache file is also passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUDIO_CACHE_FILENAME");
            // Compares the tag set in download with the cache selected now; it is false when
            // selectCache switched files while the download ran.
            boolean currentFile = filename != null && filename.equals(currentFilename);
            if ("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if(currentFile
                    || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH");
                        currentCache.setState(fromUri, CacheState.DOWNLOADING);
                        // Marks the URI pending if it is not already, so its later result takes
                        // the count-down path.
                        addPendingDownload(fromUri);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.DOWNLOADING");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI", fromUri);
                        broadcastIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH", toPath);
                        localBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            }
            // This is an if rather than an else if, but the actions differ, so at most one branch
            // runs per broadcast.
            if ("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if(currentFile
                    || currentCache.hasItem(fromUri)) {
                        String toPath = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH");
                        // The flag and the DOWNLOADED state are set together; deleteItem later
                        // clears the flag and resets the state to READY.
                        currentCache.setFlag(fromUri, true);
                        currentCache.setState(fromUri, CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY", false);
                        if(autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUTOPLAY_INTENT");
                            if(autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) { }
                            }
                        }
                        // Read before the URI leaves the pending set, since isPending would be
                        // false afterwards.
                        boolean requestFinished = currentFile || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        if(requestFinished) {
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache file is forwarded even when the branch
                    // above also ran because the current map holds the URI.
                    if (!currentFile) {
                        // the download belongs to another cache file, so the updater records it there
                        String toPath = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH");
                        if (filename != null
                                && fromUri != null
                                && toPath != null
                                && filename.length() > 0
                                && fromUri.length() > 0
                                && toPath.length() > 0) {
                            Intent serviceIntent = new Intent("com.bramerio.terpopuler.offline.terbaru.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // Copies every downloader extra, such as AUTOPLAY and
                                // AUTOPLAY_INTENT, then adds KEY and PATH, the names
                                // AudioCacheUpdaterReceiver reads from the updater's replies.
                                serviceIntent.putExtras(intent.getExtras());
                            }
                            serviceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.AUDIO_CACHE_FILENAME", filename);
                            serviceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.KEY", fromUri);
                            serviceIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.PATH", toPath);
                            // Started as a foreground service, as startSaving does for the saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, serviceIntent);
                        }
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if(currentFile
                    || currentCache.hasItem(fromUri)) {
                        // Missing byte counts default to 0.
                        long progressBytes = intent.getLongExtra("com.bramerio.terpopuler.offline.terbaru.extra.PROGRESS_BYTES", 0);
                        long totalBytes = intent.getLongExtra("com.bramerio.terpopuler.offline.terbaru.extra.TOTAL_BYTES", 0);
                        String filePath = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.TO_PATH");
                        // Shows only the last path segment, split on a forward slash or, when
                        // there is none, a backslash. Example: /data/audio/song.mp3 shows
                        // song.mp3, and a path with no separator is shown whole.
                        String displayName = "";
                        if (filePath != null) {
                            displayName = filePath;
                            int sl = filePath.lastIndexOf('/');
                            if (sl < 0) {
                                sl = filePath.lastIndexOf('\\');
                            }
                            if (sl >= 0) {
                                displayName = filePath.substring(sl + 1);
                            }
                        }
                        // setProgress takes ints, so both byte counts are cast down from long.
                        Notification notification = getNotificationBuilder()
                                .setContentText(displayName)
                                .setProgress((int) totalBytes, (int) progressBytes, false)
                                .build();
                        // Posted under the same id as startForeground, so this updates the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if(currentFile
                    || currentCache.hasItem(fromUri)) {
                        // The state is recorded for any matching URI, but the count goes down only
                        // for the current file or a pending URI.
                        currentCache.setState(fromUri, CacheState.CANCELLED);
                        if(currentFile
                        || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FROM_URI");
                if (fromUri != null
                        && fromUri.length() > 0) {
                    if(currentFile
                    || currentCache.hasItem(fromUri)) {
                        // The state is set before the broadcast, so STATUS_CHANGE goes out ahead
                        // of the ERROR.
                        currentCache.setState(fromUri, CacheState.ERROR);
                        String message = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.ERROR_MESSAGE");
                        // With a message present it is sent in the FILE extra of an ERROR
                        // broadcast; otherwise broadcastError sends an empty FILE.
                        if (message != null && message.length() > 0) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.ERROR");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILE", message);
                            localBroadcastManager.sendBroadcast(broadcastIntent);
                        } else {
                            broadcastError();
                        }
                        if(currentFile
                        || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloadCount--;
                            if (activeDownloadCount <= 0) {
                                activeDownloadCount = 0;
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
     * Handles AudioCacheLoader replies. A plain LOADED reply is applied only while that file is
     * still current, so a load that finishes after a switch is dropped. A LOADED reply for a
     * merge-and-delete request folds the current map into the loaded one. Failure replies for a
     * plain load clear loadingFilename when they match it.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        if (filename.length() > 0
                        && !filename.equals(currentFilename)) {
                            AudioCacheMap cache = getCache(filename);
                            if (cache != null) {
                                cache.cacheMapListener = mapListener;
                                cache.cacheStatusListener = cacheListener;
                                // The current map's entries are merged into the loaded map, which
                                // then replaces it under the current name, so the other file's
                                // items join the current cache.
                                if(cache != currentCache && currentCache != null) {
                                    cache.mergeFrom(currentCache);
                                }
                                currentCache = cache;
                                putCache(currentFilename, currentCache);
                                // getFileStreamPath resolves the name in the app's private files
                                // directory; the delete callback ignores the result.
                                File file = getFileStreamPath(filename);
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleted(boolean success) {
                                        }
                                    }).execute(path);
                                }
                                // Marking the file not found makes later mergeAndDelete calls skip
                                // it, and removing it from caches drops the loaded map's old name.
                                markNotFound(AudioCacheService.this, filename);
                                caches.remove(filename);
                                // Stamping the change time makes hasChanges true, so the merged
                                // map is written at the next save point.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if (filename.equals(currentFilename)) {
                        // If the loader registered a different map under this name, the map
                        // tracked since the load began is merged into it, so changes made during
                        // the load are kept.
                        switchCache(filename, true);
                        if (filename.equals(queuedFilename)) {
                            queuedFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);
                        loadingFilename = "";
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // A missing merge source is only recorded so later mergeAndDelete calls skip
                    // it; nothing is broadcast.
                    markNotFound(AudioCacheService.this, filename);
                } else if (filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.bramerio.terpopuler.offline.terbaru.extra.MERGE_AND_DELETE", false);
                // Errors from merge-and-delete requests produce no broadcast.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver replies for the name in savingFilename and ignores replies for any
     * other name. Each outcome clears savingFilename and then starts a load that was queued behind
     * the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Only a confirmed save moves lastSaveTime, so hasChanges stays false until
                    // the next item change.
                    lastSaveTime = System.currentTimeMillis();
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.bramerio.terpopuler.offline.terbaru.AudioCache.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(broadcastIntent);
                    savingFilename = "";
                    // A queued load starts once the save reports back, whether it succeeded or
                    // not; the CANCELLED and ERROR branches below do the same.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.bramerio.terpopuler.offline.terbaru.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.bramerio.terpopuler.offline.terbaru.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        loadCache(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }
}
