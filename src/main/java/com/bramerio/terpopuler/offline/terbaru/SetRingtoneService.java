/*
 * Handles each request on IntentService's single worker thread: it reads the item, folder and tone
 * type, saves a copy, sets it as the default, then sends a local broadcast and posts a toast to
 * the main thread. The copy's bytes come from an asset, a local file, the cached copy of a remote
 * item, or a fresh download. On Android 10 and later the file is written through a new MediaStore
 * row under a relative path; earlier it is written to the public folder and then registered by its
 * path. Both branches delete a matching earlier row, so a repeated request replaces its copy.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Copies a track into the public Ringtones, Notifications or Alarms folder, adds it to MediaStore
 * and makes it the default sound of its type. The callers have checked storage and permissions.
 * Their receivers ignore the result broadcasts, so the user is told here.
 */
public class SetRingtoneService extends IntentService {

    /**
     * The item extra is read as a Parcelable AudioItem and the type as a RingtoneManager TYPE_
     * constant, ringtone when absent.
     */
    static final String EXTRA_AUDIO_ITEM = "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_TYPE";
    static final String BROADCAST_RINGTONE_SET = "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.bramerio.terpopuler.offline.terbaru.SetRingtoneService.ERROR";

    /**
     * Bound to the main looper because onHandleIntent runs on a worker thread, where a Toast
     * cannot be shown directly.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Any type other than notification or alarm is named, and later filed, as a ringtone.
        String toneName = getString(type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : type == RingtoneManager.TYPE_ALARM ? R.string.alarm_sound : R.string.ringtone);
        Uri toneUri = null;
        // Without an item nothing is saved, and the error broadcast and failure toast follow.
        if (item != null) {
            try {
                toneUri = saveTone(item, folder, type);
                // The default is set only after saveTone returns the new row.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, toneUri);
            } catch (IOException | RuntimeException e) {
                e.printStackTrace();
                // Cleared so that a failure in setting the default is reported as an error even
                // when the copy was saved.
                toneUri = null;
            }
        }
        Intent broadcast = new Intent(toneUri != null ? BROADCAST_RINGTONE_SET : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
        // toneName is passed as the format argument of either message.
        final String message = getString(toneUri != null ? R.string.ringtone_set : R.string.unable_to_set_ringtone, toneName);
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** Returns the MediaStore row of the copy. */
    private Uri saveTone(AudioItem item, String folder, int type) throws IOException {
        String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        // The file name is the address's last segment, e.g. "music/song.mp3" gives "song.mp3"; an
        // empty one becomes "tone".
        String name = Uri.parse(item.uri).getLastPathSegment();
        if (TextUtils.isEmpty(name)) {
            name = "tone";
        }
        // The type follows the name's extension; with none or an unknown one, as for "tone",
        // audio/mpeg is stored.
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, TextUtils.isEmpty(item.title) ? name : item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
        values.put(MediaStore.Audio.Media.ARTIST, item.artist);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Scoped storage: MediaStore places the file in the folder, and it is written through
            // the row.
            directory += "/";
            // directory gets a trailing slash first so the query and the insert use the same path
            // text, e.g. "Ringtones/"; an earlier row with that path and name is deleted so a
            // repeated request replaces it.
            deleteRows(MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                    new String[]{directory, name});
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            Uri uri = resolver.insert(contentUri, values);
            if (uri == null) {
                throw new IOException("Unable to add " + name + " to MediaStore");
            }
            try {
                copy(openTrack(item, folder), resolver.openOutputStream(uri));
            } catch (IOException e) {
                // An IOException from the copy removes the new row before it is rethrown.
                resolver.delete(uri, null, null);
                throw e;
            }
            return uri;
        }

        File dir = Environment.getExternalStoragePublicDirectory(directory);
        // Creation is tried only when the folder is missing, and the request fails if it cannot be
        // made.
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Unable to create " + dir);
        }
        File file = new File(dir, name);
        // Overwrites any file of the same name in the folder.
        copy(openTrack(item, folder), new FileOutputStream(file));
        // The path is unique in MediaStore, so the row of an earlier copy to it goes first.
        deleteRows(MediaStore.MediaColumns.DATA + "=?", new String[]{file.getAbsolutePath()});
        // The row is registered by absolute path only after the file is fully written.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) {
            throw new IOException("Unable to add " + file + " to MediaStore");
        }
        return uri;
    }

    /**
     * Queries the matching audio rows for their ids and deletes each by its own uri; no match or a
     * null cursor deletes nothing.
     */
    private void deleteRows(String selection, String[] selectionArgs) {
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Cursor cursor = resolver.query(contentUri, new String[]{BaseColumns._ID}, selection, selectionArgs, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    resolver.delete(ContentUris.withAppendedId(contentUri, cursor.getLong(0)), null, null);
                }
            } finally {
                cursor.close();
            }
        }
    }

    /** A remote item comes from its cached copy, or else is downloaded for the copy. */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // With a folder, the address is relative to it, e.g. folder "tones" and "a.mp3" open
            // "tones/a.mp3".
            return getAssets().open(TextUtils.isEmpty(folder) ? item.uri : folder + "/" + item.uri);
        }
        // A remote item uses AudioService's cached file when there is one; a local item's address
        // is used as a file path.
        String path = item.isRemote() ? AudioService.getCachedPath(item) : item.uri;
        if (path == null) {
            // One fixed name in the cache folder, overwritten by each download; IntentService
            // handles one intent at a time, so two downloads here do not overlap.
            File download = new File(getCacheDir(), "tone.download");
            FileTransfer.download(item.uri, download, "audio/*", Collections.singletonList("text/html"),
                    new FileTransfer.TransferListener() {
                        @Override
                        public void setTotalBytes(long total) {
                        }

                        @Override
                        public boolean onProgress(long bytesSoFar) {
                            return false;
                        }

                        @Override
                        public int getBufferSize() {
                            // Asks for a 64 KiB buffer (64 * 1024 = 65536 bytes).
                            return 64 * 1024;
                        }
                    });
            // An open file can still be read once its name is gone.
            InputStream in = new FileInputStream(download);
            download.delete();
            return in;
        }
        return new FileInputStream(path);
    }

    /**
     * Copies in 8 KiB chunks until read returns -1, then closes the input and the output in a
     * finally block, so this runs whether or not the copy fails.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }
}
