package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.Intent;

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
 * Downloads FROM_URI over HTTP into the file TO_PATH, one request at a time. It broadcasts
 * DOWNLOADING when a download starts, then DOWNLOADED, CANCELLED or ERROR. A response whose MIME
 * type is in UNACCEPTABLE_MIME_TYPES is refused, and a failed or cancelled download leaves no file.
 */
public class FileDownloader extends IntentService {
    public static final String ACTION_CANCEL = "com.brametia.scaryringtonestodays.FileDownloader.action.CANCEL";
    public static final String BROADCAST_DOWNLOADING = "com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_DOWNLOADED = "com.brametia.scaryringtonestodays.FileDownloader.broadcast.DOWNLOADED";
    public static final String BROADCAST_CANCELLED = "com.brametia.scaryringtonestodays.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.brametia.scaryringtonestodays.FileDownloader.broadcast.ERROR";
    public static final String EXTRA_ACCEPT_HEADER = "com.brametia.scaryringtonestodays.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.brametia.scaryringtonestodays.extra.UNACCEPTABLE_MIME_TYPES";

    /**
     * Volatile because onStartCommand sets cancelled on the main thread while onHandleIntent reads
     * it on the worker thread.
     */
    private volatile String downloadingUri;
    private volatile boolean cancelled;
    /**
     * Kept so onStartCommand can disconnect it from the main thread and end a read blocked on the
     * worker thread.
     */
    private volatile HttpURLConnection activeConnection;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Handles ACTION_CANCEL at once, rather than in the queue: the download in progress stops if
     * it is the one named.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROMURI);
            // Only the download in progress is cancelled; a cancel for a queued URI, or one sent
            // between downloads, does nothing.
            if (fromUri != null && fromUri.equals(downloadingUri)) {
                cancelled = true;
                final HttpURLConnection active = activeConnection;
                if (active != null)
                    active.disconnect();
            }
        }
        // The cancel intent is still passed on so the service's start bookkeeping runs;
        // onHandleIntent then drops it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancellation is handled in onStartCommand
        if (intent == null || ACTION_CANCEL.equals(intent.getAction()))
            return;
        final String fromUri = intent.getStringExtra(AudioCacheService.EXTRA_FROMURI);
        final String toPath = intent.getStringExtra(AudioCacheService.EXTRA_TOPATH);
        final File file = new File(toPath);
        // Reset per request so a cancel of the previous download does not carry over.
        cancelled = false;
        downloadingUri = fromUri;
        final Intent downloading = broadcast(BROADCAST_DOWNLOADING, fromUri);
        downloading.putExtra(AudioCacheService.EXTRA_TOPATH, toPath);
        sendBroadcast(downloading);

        String error = null;
        // A file already in place is kept, unless OVERWRITE is set.
        if (intent.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) || !file.exists()) {
            try {
                error = download(fromUri, file, intent.getStringExtra(EXTRA_ACCEPT_HEADER),
                        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES));
            } catch (IOException e) {
                error = e.toString();
            }
            // Leaves no partial file; a kept existing file is never deleted, since this branch
            // runs only when downloading.
            if (cancelled || error != null)
                file.delete();
        }
        // Cleared before the broadcasts, so a cancel arriving from here on is ignored.
        downloadingUri = null;

        // Cancellation wins over the error: disconnecting from onStartCommand usually makes the
        // read throw, and that exception is not reported.
        if (cancelled) {
            sendBroadcast(broadcast(BROADCAST_CANCELLED, fromUri));
        } else if (error != null) {
            final Intent failed = broadcast(BROADCAST_ERROR, fromUri);
            failed.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, error);
            sendBroadcast(failed);
        } else {
            // Also reached when an existing file was kept without downloading.
            final Intent downloaded = broadcast(BROADCAST_DOWNLOADED, fromUri);
            downloaded.putExtra(AudioCacheService.EXTRA_TOPATH, toPath);
            downloaded.putExtra(AudioCacheService.EXTRA_AUTOPLAY,
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            sendBroadcast(downloaded);
        }
    }

    /**
     * Writes the response body to the file. Returns null when it was written (or the download was
     * cancelled), else why it was refused.
     */
    private String download(String fromUri, File file, String accept, ArrayList<String> unacceptable)
            throws IOException {
        final HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        // Registered before the cancelled check, so a cancel arriving at any point is either
        // caught by the check or disconnects this connection.
        activeConnection = connection;
        try {
            if (cancelled)
                return null;
            if (accept != null)
                connection.setRequestProperty("Accept", accept);
            final int code = connection.getResponseCode();
            // Any status other than 200, including other 2xx codes, is refused.
            if (code != HttpURLConnection.HTTP_OK)
                return getString(R.string.download_http_error, code, connection.getResponseMessage());
            // Only the type itself counts, not parameters such as the charset.
            final String type = connection.getContentType();
            if (type != null && unacceptable != null) {
                // For example "Audio/MPEG; charset=UTF-8" becomes "audio/mpeg"; entries in the
                // unacceptable list must be lower case to match.
                final String mimeType = type.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType))
                    return getString(R.string.download_unacceptable_type, mimeType);
            }
            final InputStream in = connection.getInputStream();
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
                int count;
                // Checked before each read, so a cancel stops writing within one 8 KB buffer.
                while (!cancelled && (count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
                in.close();
            }
            return null;
        } finally {
            activeConnection = null;
            connection.disconnect();
        }
    }

    private static Intent broadcast(String action, String fromUri) {
        final Intent intent = new Intent(action);
        // Receivers' filters must list CATEGORY_DEFAULT to match these broadcasts.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROMURI, fromUri);
        return intent;
    }
}
