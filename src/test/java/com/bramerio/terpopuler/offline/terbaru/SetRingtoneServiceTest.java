/*
 * Runs the ringtone-setting service under Robolectric and checks that a track becomes the default
 * ringtone, notification sound or alarm. Each test builds a one-track playlist with track() and
 * hands it to setTone, which runs the service to completion and drains the main looper. Only then
 * does the test inspect RingtoneManager's default Uri, the MediaStore row, the copied bytes, the
 * toast and the recorded broadcasts.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application context = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; never cleared, so the loop test reads the last entry to see the
     * outcome of the latest setTone.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        // An intent matches only if each of its categories is in the filter, so this lets
        // broadcasts carrying the default category through as well as those carrying none.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /**
     * Builds a one-track playlist and returns its only item; the title given here is what the
     * MediaStore TITLE column is later compared against, and type picks the source, asset or
     * remote, as the two tests use it.
     */
    private static AudioItem track(String type, String uri) {
        return new Playlist.PlaylistBuilder("Owner", "Owner/playlist_0")
                .addTracks(new String[]{uri}, new String[]{"Song One"}, new String[0], new String[]{type})
                .build().getItem(0);
    }

    private void setTone(AudioItem item, int type) {
        Intent intent = new Intent(context, SetRingtoneService.class);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item);
        intent.putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "");
        intent.putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type);
        // Calls onHandleIntent directly on the test thread on a fresh service, so the copy or
        // download has finished when this returns; idle() then runs the tasks posted to the main
        // looper, where local broadcasts and the toast are delivered before the assertions read
        // them.
        Robolectric.buildService(SetRingtoneService.class).create().get().onHandleIntent(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private byte[] asset(String name) throws Exception {
        try (InputStream in = context.getAssets().open(name)) {
            return read(in);
        }
    }

    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        // Copies in 4096-byte chunks until read returns -1; an empty stream gives an empty array.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void setsTheDefaultRingtoneNotificationAndAlarmFromAnAsset() throws Exception {
        // Parallel arrays indexed by i: for i = 2 the alarm type must land in Alarms/ with
        // IS_ALARM at 1, the other two flags at 0, and a toast naming alarm_sound.
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION, MediaStore.Audio.Media.IS_ALARM};
        int[] names = {R.string.ringtone, R.string.notification_sound, R.string.alarm_sound};
        ContentResolver resolver = context.getContentResolver();
        for (int i = 0; i < types.length; i++) {
            // Set twice: the second copy replaces the first.
            setTone(track("asset", "song1.mp3"), types[i]);
            setTone(track("asset", "song1.mp3"), types[i]);

            Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, types[i]);
            assertNotNull(tone);
            try (Cursor row = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,
                    MediaStore.MediaColumns.RELATIVE_PATH + "=?", new String[]{folders[i] + "/"}, null)) {
                // A single row in the folder shows the earlier copy left no duplicate.
                assertEquals(1, row.getCount());
                row.moveToFirst();
                // The default Uri's last segment is the row id, which ties the system setting to
                // this exact row.
                assertEquals(tone.getLastPathSegment(), row.getString(row.getColumnIndexOrThrow(BaseColumns._ID)));
                assertEquals("song1.mp3", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                assertEquals("Song One", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.TITLE)));
                for (String flag : flags) {
                    assertEquals(flag.equals(flags[i]) ? 1 : 0, row.getInt(row.getColumnIndexOrThrow(flag)));
                }
            }
            try (InputStream copy = resolver.openInputStream(tone)) {
                assertArrayEquals(asset("song1.mp3"), read(copy));
            }
            // Earlier iterations also added entries, so only the last one belongs to this type.
            assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(broadcasts.size() - 1));
            assertEquals(context.getString(R.string.ringtone_set, context.getString(names[i])),
                    ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadsARemoteTrackThatIsNotSaved() throws Exception {
        byte[] clip = "ID3 remote clip".getBytes();
        // Port 0 lets the system pick a free port, which is read back below to build the track
        // URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tone.mp3", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        try {
            setTone(track("remote", "http://127.0.0.1:" + server.getAddress().getPort() + "/tone.mp3"),
                    RingtoneManager.TYPE_ALARM);
        } finally {
            // Stopping here is fine because onHandleIntent has already finished the download on
            // this thread; finally stops the server even if the call throws.
            server.stop(0);
        }

        Uri tone = RingtoneManager.getActualDefaultRingtoneUri(context, RingtoneManager.TYPE_ALARM);
        try (InputStream copy = context.getContentResolver().openInputStream(tone)) {
            assertArrayEquals(clip, read(copy));
        }
        // Only one setTone runs in this test, so the first broadcast is its outcome.
        assertEquals(SetRingtoneService.BROADCAST_RINGTONE_SET, broadcasts.get(0));
    }
}
