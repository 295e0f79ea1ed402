package com.brametia.scaryringtonestodays;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a playlist item as the ringtone, notification or alarm sound: copies its file to the
 * public folder of that sound type, adds the copy to the MediaStore and makes it the default.
 * Broadcasts RINGTONE_SET, or ERROR when any step fails.
 */
public class SetRingtoneService extends IntentService {
    public static final String EXTRA_AUDIO_ITEM = "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.brametia.scaryringtonestodays.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.brametia.scaryringtonestodays.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.brametia.scaryringtonestodays.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // With no type given, the item becomes the ringtone.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as ERROR, so a null MediaStore insert or an IOException is reported as a failure.
        String result = ACTION_ERROR;
        try {
            File file = copy(item, folder, type);
            Uri uri = addToMediaStore(file, item.title, type);
            // insert returns null when the MediaStore does not add the row. The default is then
            // left unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = ACTION_RINGTONE_SET;
            }
        } catch (IOException e) {
            // reported as ERROR below
        }
        Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sent after both success and IOException, so the sender hears back either way.
        sendBroadcast(broadcast);
    }

    /**
     * Copies the item's file, an asset named relative to the folder or else a URL, into the
     * public Ringtones, Notifications or Alarms folder, under its own file name.
     */
    private File copy(AudioItem item, String folder, int type) throws IOException {
        // Any type other than notification or alarm is treated as a ringtone.
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : Environment.DIRECTORY_RINGTONES;
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // The result is not checked. If the folder is missing, FileOutputStream throws
        // FileNotFoundException, an IOException, and the service reports ERROR.
        dir.mkdirs();
        // Named after the URI's last segment, e.g. "sounds/scream.mp3" gives "scream.mp3". An
        // existing file of that name is overwritten.
        File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        // The folder prefix only matters for assets. A null or empty folder uses the URI itself as
        // the asset path.
        String path = folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri;
        // The source is opened before the output file is created, so a source that fails to open
        // leaves no empty file.
        InputStream in = item.isAsset() ? getAssets().open(path) : new URL(item.uri).openStream();
        try {
            OutputStream out = new FileOutputStream(file);
            // Nested finally blocks close both streams on every path, the output before the input.
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1)
                    out.write(buffer, 0, count);
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
        return file;
    }

    /**
     * Adds the copy to the MediaStore, flagged for the sound type.
     */
    private Uri addToMediaStore(File file, String title, int type) {
        String path = file.getAbsolutePath();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(path)));
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        // Only the flag for the chosen type is true, so the copy is listed for that sound type
        // alone.
        values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
        return getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
    }
}
