/*
 * Runs an Android service that holds the in-memory audio cache map and coordinates the helper
 * services that download, delete, save and load it. Requests arrive as started-service intents
 * through onStartCommand, or as direct PlaylistLoader calls from bound clients. The PlaylistLoader
 * getters and setters forward to the current map and return neutral values once it is gone. Long
 * work goes to FileDownloader, AudioCacheSaver and AudioCacheLoader through startService, and
 * their results come back as broadcasts to three inner receivers, which update the map and
 * rebroadcast under this service's own action names. The loading, saving and pending file names
 * form a small state machine: switching to another cache file saves the current one first, then
 * loads the requested one once the save reports any outcome.
 */
package com.brametia.scaryringtonestodays;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Implements the same PlaylistLoader interface as the map it wraps, so bound clients can treat the
 * service as the cache itself.
 */
public class AudioCacheService extends Service implements PlaylistLoader {
    /**
     * Incoming actions handled by onStartCommand; START and SET_ITEM are accepted but do nothing
     * there.
     */
    public static final String ACTION_START = "com.brametia.scaryringtonestodays.AudioCache.action.START";
    public static final String ACTION_DELETE = "com.brametia.scaryringtonestodays.AudioCache.action.DELETE";
    public static final String ACTION_DOWNLOAD = "com.brametia.scaryringtonestodays.AudioCache.action.DOWNLOAD";
    public static final String ACTION_LOAD_CACHE = "com.brametia.scaryringtonestodays.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SAVE_CACHE = "com.brametia.scaryringtonestodays.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_SET_ITEM = "com.brametia.scaryringtonestodays.AudioCache.action.SET_ITEM";
    /**
     * Outgoing broadcast actions; every broadcast this class sends adds CATEGORY_DEFAULT.
     */
    public static final String ACTION_STATUS_CHANGE = "com.brametia.scaryringtonestodays.AudioCache.broadcast.STATUS_CHANGE";
    public static final String ACTION_ERROR = "com.brametia.scaryringtonestodays.AudioCache.broadcast.ERROR";
    public static final String ACTION_DOWNLOADING = "com.brametia.scaryringtonestodays.AudioCache.broadcast.DOWNLOADING";
    public static final String ACTION_DOWNLOADED = "com.brametia.scaryringtonestodays.AudioCache.broadcast.DOWNLOADED";
    public static final String ACTION_SAVED = "com.brametia.scaryringtonestodays.AudioCache.broadcast.SAVED";
    public static final String ACTION_DELETED = "com.brametia.scaryringtonestodays.AudioCache.broadcast.DELETED";
    public static final String ACTION_LOADED = "com.brametia.scaryringtonestodays.AudioCache.broadcast.LOADED";
    public static final String ACTION_ALREADY_IN_CACHE = "com.brametia.scaryringtonestodays.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String ACTION_CANCELLED = "com.brametia.scaryringtonestodays.AudioCache.broadcast.CANCELLED";
    /**
     * Extra keys; EXTRA_AUDIO_CACHE carries the whole map as a Parcelable, out to the saver and
     * back from the loader.
     */
    public static final String EXTRA_AUDIO_CACHE = "com.brametia.scaryringtonestodays.extra.AUDIO_CACHE";
    public static final String EXTRA_FROMURI = "com.brametia.scaryringtonestodays.extra.FROM_URI";
    public static final String EXTRA_TOPATH = "com.brametia.scaryringtonestodays.extra.TO_PATH";
    public static final String EXTRA_AUTOPLAY = "com.brametia.scaryringtonestodays.extra.AUTOPLAY";
    public static final String EXTRA_FILE = "com.brametia.scaryringtonestodays.extra.FILE";
    public static final String EXTRA_OVERWRITE = "com.brametia.scaryringtonestodays.extra.OVERWRITE";
    public static final String EXTRA_FILENAME = "com.brametia.scaryringtonestodays.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.brametia.scaryringtonestodays.extra.STATUS";
    public static final String EXTRA_ERROR_MESSAGE = "com.brametia.scaryringtonestodays.extra.ERROR_MESSAGE";
    /**
     * Used by onStartCommand when a SAVE_CACHE or LOAD_CACHE intent has no file name or an empty
     * one.
     */
    public static final String DEFAULT_CACHE_FILENAME = "com.brametia.scaryringtonestodays_cache.dat";

    /**
     * Name of the file whose contents are now in cache; it is set only when a LOADED broadcast
     * matches loadingFileName. While it is empty, requestLoad loads directly instead of saving
     * first, and onDestroy saves nothing.
     */
    private String loadedFileName = "";
    /**
     * Name of the load in flight, or empty; the loader receiver drops results for any other name,
     * and startLoading ignores a repeat request for the same name.
     */
    private String loadingFileName;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private boolean loading;
    private boolean saving;
    /**
     * Name of the save in flight, or empty; it plays the same role for the saver receiver and
     * startSaving.
     */
    private String savingFileName;
    /**
     * File to load once the current save finishes, or empty when no switch is waiting.
     */
    private String pendingFileName = "";
    /**
     * Client listener that receives status changes after the STATUS_CHANGE broadcast; it is kept
     * on the service, so it survives the map being replaced.
     */
    private AudioCacheListener listener;
    /**
     * Replaced wholesale by each loaded map and set to null in onDestroy, which is why every
     * delegate below checks it for null.
     */
    private PlaylistLoader cache = new AudioCacheMap();
    private final Handler handler = new Handler();

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new ServiceBinder constructed with this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        // Makes sure setListener below is never called on the shared EMPTY instance or on null.
        if (cache == null || cache == AudioCacheMap.EMPTY)
            cache = new AudioCacheMap();
        // The wrapper turns every status change into an ACTION_STATUS_CHANGE broadcast and then
        // passes it to the client listener; the loader receiver installs the same wrapper on each
        // newly loaded map.
        cache.setListener(new AudioCacheListener() {
            @Override
            public final void onStatusChanged(String file, CacheItem.CacheState status) {
                notifyStatusChange(file, status);
                if (listener != null)
                    listener.onStatusChanged(file, status);
            }
        });
        // The null checks keep a receiver from being registered twice; onDestroy clears these
        // fields after unregistering.
        if (downloaderReceiver == null) {
            // Subscribes to the four outcomes FileDownloader broadcasts: downloaded, downloading,
            // cancelled and error.
            final IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.brametia.scaryringtonestodays.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.brametia.scaryringtonestodays.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null)
                registerAppReceiver(downloaderReceiver, filter);
        }
        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerAppReceiver(saverReceiver, filter);
                // A fresh registration starts with no save considered in flight, so the first
                // startSaving call is not skipped as a duplicate.
                saving = false;
                savingFileName = "";
            }
        }
        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerAppReceiver(loaderReceiver, filter);
                loading = false;
                loadingFileName = "";
            }
        }
    }

    /**
     * From Android 13 the platform takes an export flag for dynamically registered receivers;
     * RECEIVER_NOT_EXPORTED keeps broadcasts from other apps from reaching these receivers.
     */
    private void registerAppReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        // Each receiver is unregistered and its field nulled, and the matching in-flight state is
        // reset with it.
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            loadingFileName = "";
        }
        // Writes the current map to the file it was loaded from before the map is dropped; with no
        // loaded file, startSaving returns without doing anything.
        startSaving(loadedFileName);
        if (cache != null)
            cache.setListener((AudioCacheListener) null);
        // From here on the delegates return their fallback values and startDownload, startSaving
        // and startLoading do nothing.
        cache = null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals(ACTION_START)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_SAVE_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            // For example, an intent with an empty EXTRA_FILENAME saves to DEFAULT_CACHE_FILENAME.
            if (fileName == null || fileName.length() == 0)
                fileName = DEFAULT_CACHE_FILENAME;
            startSaving(fileName);
        } else if (action.equals(ACTION_LOAD_CACHE)) {
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if (fileName == null || fileName.length() == 0)
                fileName = DEFAULT_CACHE_FILENAME;
            // Calls startLoading directly rather than requestLoad, so the current map is not saved
            // before it is replaced.
            startLoading(fileName);
        } else if (action.equals(ACTION_SET_ITEM)) {
            // nothing to do for this action
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROMURI);
            // Missing boolean extras default to false.
            boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
            boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            startDownload(fromUri, overwrite, autoplay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROMURI);
            deleteItem(fromUri);
        }
        // START_NOT_STICKY tells the system not to restart the service after it is killed while no
        // commands are pending.
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when clients bind again after all have
        // unbound.
        return true;
    }

    /**
     * Skips empty names, a null map, and a save already running under the same name; for example,
     * two calls for a.dat before its SAVED broadcast start only one AudioCacheSaver run. The map
     * travels as a Parcelable extra, and the cast means cache must be an AudioCacheMap here.
     */
    private void startSaving(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(savingFileName))
                return;
            final Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra(EXTRA_AUDIO_CACHE, (AudioCacheMap)cache);
            intent.putExtra(EXTRA_FILENAME, fileName);
            saving = true;
            savingFileName = fileName;
            startService(intent);
        }
    }

    /**
     * This delegate and the ones below forward to cache. After onDestroy they return
     * CacheItem.empty(), an empty string, false or CacheState.NONE, or do nothing.
     */
    @Override
    public final CacheItem getItem(String file) {
        if (cache != null)
            return cache.getItem(file);
        return CacheItem.empty();
    }

    @Override
    public final String getCacheFolder() {
        if (cache != null)
            return cache.getCacheFolder();
        return "";
    }

    @Override
    public final void setListener(AudioCacheListener listener) {
        // The listener is stored on the service rather than on the map, so it is reached through
        // the wrapper installed on each map.
        this.listener = listener;
    }

    @Override
    public final void setSize(String file, int position) {
        if (cache != null)
            cache.setSize(file, position);
    }

    @Override
    public final void setStatusAt(String file, int position, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatusAt(file, position, status);
    }

    @Override
    public final void setStatus(String file, CacheItem.CacheState status) {
        if (cache != null)
            cache.setStatus(file, status);
    }

    @Override
    public final void setPath(String file, String path) {
        if (cache != null)
            cache.setPath(file, path);
    }

    @Override
    public final void setDownloaded(String file, boolean downloaded) {
        if (cache != null)
            cache.setDownloaded(file, downloaded);
    }

    /**
     * Returns true when the file is served from the cache or a download is queued. It returns
     * false for a null map, a null or empty URI, or no network. For example, with overwrite false,
     * a cached item whose file exists is set READY and announced with ALREADY_IN_CACHE. A cached
     * item whose file is missing falls through to a new download.
     */
    public final boolean startDownload(String fileUri, boolean overwrite, boolean autoplay) {
        if (cache == null || fileUri == null || fileUri.length() <= 0)
            return false;
        if (!overwrite && cache.isCached(fileUri)) {
            final String filePath = cache.getFilePath(fileUri);
            final File file = new File(filePath);
            if (file.exists()) {
                cache.setStatus(fileUri, CacheItem.CacheState.READY);
                final Intent intent = new Intent();
                intent.setAction(ACTION_ALREADY_IN_CACHE);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROMURI, fileUri);
                intent.putExtra(EXTRA_TOPATH, filePath);
                intent.putExtra(EXTRA_AUTOPLAY, autoplay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Without a network the method returns false and leaves the item's status unchanged.
        if (NetworkState.isAvailable()) {
            // QUEUED is set before the downloader starts; the downloader's DOWNLOADING broadcast
            // later moves the item on.
            cache.setStatus(fileUri, CacheItem.CacheState.QUEUED);
            // The mkdirs result is not checked; it returns false when the folder already exists.
            new File(cache.getCacheFolder()).mkdirs();
            // The generated name is stored as the item's path first, so getFilePath below can
            // resolve the destination passed as EXTRA_TOPATH.
            final String fileName = cache.generateFileName(fileUri);
            cache.setPath(fileUri, fileName);
            final Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROMURI, fileUri);
            intent.putExtra(EXTRA_TOPATH, cache.getFilePath(fileUri));
            // The request asks for audio through the accept header, and the list sent under
            // UNACCEPTABLE_MIME_TYPES names text/html.
            intent.putExtra("com.brametia.scaryringtonestodays.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoplay);
            intent.putExtra(EXTRA_OVERWRITE, false);
            final ArrayList<String> acceptTypes = new ArrayList<>();
            acceptTypes.add("text/html");
            intent.putStringArrayListExtra("com.brametia.scaryringtonestodays.extra.UNACCEPTABLE_MIME_TYPES", acceptTypes);
            startService(intent);
            return true;
        }
        return false;
    }

    /**
     * Sends a generic error with an empty EXTRA_FILE and no message; it is used for loader and
     * saver errors and for downloader errors that carry no message.
     */
    final void notifyError() {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name() string, which receivers can turn back with
     * CacheState.valueOf.
     */
    final void notifyStatusChange(String file, CacheItem.CacheState status) {
        final Intent intent = new Intent();
        intent.setAction(AudioCacheService.ACTION_STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILE, file);
        sendBroadcast(intent);
    }

    @Override
    public final boolean hasItem(String file) {
        if (cache != null)
            return cache.hasItem(file);
        return false;
    }

    @Override
    public final boolean isCached(String file) {
        if (cache != null)
            return cache.isCached(file);
        return false;
    }

    @Override
    public final CacheItem.CacheState getStatus(String file) {
        if (cache != null)
            return cache.getStatus(file);
        return CacheItem.CacheState.NONE;
    }

    @Override
    public final String getFilePath(String file) {
        if (cache != null)
            return cache.getFilePath(file);
        return "";
    }

    @Override
    public final String getAlias(String file) {
        if (cache != null)
            return cache.getAlias(file);
        return "";
    }

    @Override
    public final String generateFileName(String file) {
        if (cache != null)
            return cache.generateFileName(file);
        return "";
    }

    /**
     * Uses the same guards as startSaving. The loader gets only the file name, and the loaded map
     * comes back in its LOADED broadcast.
     */
    final void startLoading(String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null) {
            if (fileName.equals(loadingFileName))
                return;
            final Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra(EXTRA_FILENAME, fileName);
            loading = true;
            loadingFileName = fileName;
            startService(intent);
            // Clearing a matching pending name keeps the saver receiver from starting the same
            // load a second time.
            if (fileName.equals(pendingFileName))
                pendingFileName = "";
        }
    }

    // When another cache is loaded, it is saved first and the requested one is loaded afterwards.
    public final void requestLoad(String fileName) {
        // Example: with a.dat loaded, a request for b.dat stores b.dat as pending and saves a.dat,
        // and the saver receiver loads b.dat on any save outcome. Requesting a.dat again only
        // clears the pending name. With nothing loaded, the file is loaded at once.
        if (fileName.length() > 0) {
            if (loadedFileName != null && loadedFileName.length() != 0) {
                if (!fileName.equals(loadedFileName)) {
                    pendingFileName = fileName;
                    startSaving(loadedFileName);
                } else {
                    // A save already started for an earlier switch keeps running; when it reports
                    // back, no pending name is left to load.
                    pendingFileName = "";
                }
            } else {
                startLoading(fileName);
            }
        }
    }

    /**
     * Only an item in DOWNLOADING gets a CANCEL request; items in any other state are left alone.
     * The move to CANCELLED arrives later through FileDownloaderReceiver.
     */
    public final void cancelDownload(String file) {
        if (cache == null || file == null || file.length() <= 0)
            return;
        final CacheItem.CacheState status = cache.getStatus(file);
        if (status == CacheItem.CacheState.QUEUED) {
            // queued items are left as they are
        } else if (status == CacheItem.CacheState.DOWNLOADING) {
            // Builds an explicit intent aimed at FileDownloader with the CANCEL action and no data
            // URI.
            final Intent intent = new Intent("com.brametia.scaryringtonestodays.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra(EXTRA_FROMURI, file);
            startService(intent);
        }
    }

    /**
     * It returns true for any cached item. When the file is already gone, the item is reset at once.
     * When it exists, the reset and the DELETED or ERROR broadcast happen later, in the task
     * callback.
     */
    public final boolean deleteItem(final String fromUri) {
        // Returns false for a null map, a null or empty URI, or an item that is not cached. A
        // cached item with an empty path returns true without any change.
        if (cache != null && fromUri != null && fromUri.length() > 0) {
            if (cache.isCached(fromUri)) {
                final String filePath = cache.getFilePath(fromUri);
                if (filePath != null && filePath.length() > 0) {
                    final File file = new File(filePath);
                    if (file.exists()) {
                        // The file is removed by FileDeleteTask, and the callback updates the item
                        // and broadcasts the outcome.
                        final FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public final void onResult(boolean result) {
                                Intent intent;
                                if (result) {
                                    cache.setDownloaded(fromUri, false);
                                    // A successful delete leaves the item not downloaded with
                                    // status READY, the same pair set below when the file was
                                    // already missing.
                                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                                    intent = new Intent();
                                    intent.setAction(ACTION_DELETED);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(EXTRA_FROMURI, fromUri);
                                    intent.putExtra(EXTRA_TOPATH, filePath);
                                } else {
                                    // The error text comes from the unable_to_delete_file string
                                    // resource, formatted with the file path.
                                    String errorMessage = getString(R.string.unable_to_delete_file, filePath);
                                    intent = new Intent();
                                    intent.setAction(ACTION_ERROR);
                                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                                    intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
                                    intent.putExtra(EXTRA_FILE, fromUri);
                                }
                                sendBroadcast(intent);
                            }
                        });
                        task.execute(filePath);
                        return true;
                    }
                    // The file is already gone, so the item is reset at once and no broadcast is
                    // sent.
                    cache.setDownloaded(fromUri, false);
                    cache.setStatus(fromUri, CacheItem.CacheState.READY);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports a cancelled load or save, keyed by the cache file name rather than by a URI.
     */
    final void notifyCancelled(String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(intent);
    }

    /**
     * Accepts loader results only when EXTRA_FILENAME equals loadingFileName, so results from a
     * superseded load are dropped.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    loadedFileName = fileName;
                    // The parcelled map replaces the old one wholesale, so the status wrapper has
                    // to be installed on it again below, or its changes would not be broadcast.
                    cache = (AudioCacheMap) intent.getParcelableExtra(AudioCacheService.EXTRA_AUDIO_CACHE);
                    if (fileName.equals(pendingFileName)) {
                        pendingFileName = "";
                    }
                    cache.setListener(new AudioCacheListener() {
                        @Override
                        public final void onStatusChanged(String file, CacheItem.CacheState status) {
                            notifyStatusChange(file, status);
                            if (listener != null)
                                listener.onStatusChanged(file, status);
                        }
                    });
                    final Intent msg = new Intent();
                    msg.setAction(AudioCacheService.ACTION_LOADED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(msg);
                    // The in-flight state is cleared only after ACTION_LOADED is sent, and a later
                    // request for the same name starts a fresh load.
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyCancelled(fileName);
                    loading = false;
                    loadingFileName = "";
                }
            } else if ("com.brametia.scaryringtonestodays.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(loadingFileName)) {
                    notifyError();
                    loading = false;
                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Every outcome that matches savingFileName clears the save state and then starts any pending
     * load, so a switch of cache files goes ahead even when the save fails or is cancelled.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    final Intent msg = new Intent();
                    msg.setAction(AudioCacheService.ACTION_SAVED);
                    msg.addCategory(Intent.CATEGORY_DEFAULT);
                    msg.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                    sendBroadcast(msg);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        // startLoading clears the pending name when it starts a load; the
                        // assignment after it also clears the name when startLoading returns
                        // early, for example because the map is null.
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyCancelled(fileName);
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                if (fileName != null && fileName.equals(savingFileName)) {
                    notifyError();
                    saving = false;
                    savingFileName = "";
                    if (pendingFileName != null && pendingFileName.length() > 0) {
                        startLoading(pendingFileName);
                        pendingFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Maps FileDownloader outcomes onto item states: downloading, downloaded with the downloaded
     * flag set, cancelled and error. Events for a URI the current map does not hold are ignored,
     * for example after a load replaced the map during a download.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROMURI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        final String filePath = intent.getStringExtra(EXTRA_TOPATH);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                        final Intent msg = new Intent();
                        msg.setAction(AudioCacheService.ACTION_DOWNLOADING);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(AudioCacheService.EXTRA_FROMURI, fromUri);
                        msg.putExtra(AudioCacheService.EXTRA_TOPATH, filePath);
                        sendBroadcast(msg);
                    }
                }
            }
            // This is a separate if rather than an else-if; the action strings differ, so at most
            // one branch runs.
            if ("com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROMURI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        final String filePath = intent.getStringExtra(EXTRA_TOPATH);
                        // The downloaded flag is set before the status changes to DOWNLOADED.
                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // The autoplay flag is passed back from the original request through the
                        // downloader to listeners of ACTION_DOWNLOADED.
                        final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                        final Intent msg = new Intent();
                        msg.setAction(AudioCacheService.ACTION_DOWNLOADED);
                        msg.addCategory(Intent.CATEGORY_DEFAULT);
                        msg.putExtra(AudioCacheService.EXTRA_FROMURI, fromUri);
                        msg.putExtra(AudioCacheService.EXTRA_TOPATH, filePath);
                        msg.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                        sendBroadcast(msg);
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROMURI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        // Only the status changes here; this branch sends no ACTION_CANCELLED
                        // broadcast.
                        cache.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    }
                }
            } else if ("com.brametia.scaryringtonestodays.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROMURI);
                if (fromUri != null && fromUri.length() > 0) {
                    if (cache.hasItem(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.CacheState.ERROR);
                        final String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
                        // A message from the downloader is sent on with the URI; without one, the
                        // generic notifyError broadcast carries an empty file.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            final Intent msg = new Intent();
                            msg.setAction(AudioCacheService.ACTION_ERROR);
                            msg.addCategory(Intent.CATEGORY_DEFAULT);
                            msg.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, errorMessage);
                            msg.putExtra(AudioCacheService.EXTRA_FILE, fromUri);
                            sendBroadcast(msg);
                        } else {
                            notifyError();
                        }
                    }
                }
            }
        }
    }
}
