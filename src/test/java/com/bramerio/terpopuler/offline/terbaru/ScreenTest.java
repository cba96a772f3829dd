package com.bramerio.terpopuler.offline.terbaru;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A screen's tests: each starts the screen from its launcher entry on a ScreenHost, then taps,
 * picks menu items and reads what the screen shows, as a person would.
 */
abstract class ScreenTest<T extends Activity> {

    private final Class<T> screenClass;
    ScreenHost host;
    ActivityController<T> controller;
    T screen;

    ScreenTest(Class<T> screenClass) {
        this.screenClass = screenClass;
    }

    @Before
    public void setUp() {
        host = new ScreenHost();
        controller = host.launch(screenClass, null);
        screen = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        host.destroy();
        DataSource.reset();
    }

    /** Stops the screen, delivers what it started on the way out, and starts it again. */
    void restart() {
        controller.pause().stop().destroy();
        host.pump();
        controller = host.launch(screenClass, null);
        screen = controller.get();
    }

    /**
     * A launch that asks for a track plays it; after the user picks another, a rotation keeps
     * that one playing.
     */
    void autoPlayTrackPlaysOnlyOnLaunch(int autoPlay, String autoPlayTitle, int picked, String pickedTitle) {
        controller.pause().stop().destroy();
        host.pump();
        controller = Robolectric.buildActivity(screenClass, host.launchIntent(screenClass).putExtra("AutoPlayTrack", autoPlay)).setup();
        screen = controller.get();
        host.pump();
        assertEquals(autoPlayTitle, service().getNowPlayingText());

        host.tapRow(screen, picked);
        controller.recreate();
        screen = controller.get();
        host.pump();
        assertEquals(pickedTitle, service().getNowPlayingText());
    }

    /** A screen left before its services connect lets both binds go. */
    void leavingBeforeTheServicesConnectUnbinds() {
        controller.pause().stop().destroy();
        host.pump();
        ActivityController<T> early = Robolectric.buildActivity(screenClass, host.launchIntent(screenClass)).create().start();
        early.stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
        early.destroy();
        controller = host.launch(screenClass, null);
        screen = controller.get();
    }

    AudioService service() {
        return host.audio.get();
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    boolean visible(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) {
        screen.findViewById(id).performClick();
        host.pump();
    }

    void menu(int id) {
        shadowOf(screen).clickMenuItem(id);
        host.pump();
    }

    /** Pauses the playing track: the play button shows and the elapsed time blinks. */
    void pauseAndSeeBlink() {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, host.audio.get().getPlaybackState());
        assertTrue(visible(R.id.play));
        boolean shown = visible(R.id.time_current);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(!shown, visible(R.id.time_current));
    }

    /** Plays the row with its info dialog open, then rotates: playback and the dialog stay. */
    void rotateWithInfoDialogOpen(int index, String title) throws InterruptedException {
        host.tapRow(screen, index);
        select(index, 6);
        finishLoading();
        infoDialog();

        controller.recreate();
        screen = controller.get();
        host.pump();

        assertEquals(AudioService.PlaybackState.Playing, host.audio.get().getPlaybackState());
        assertEquals(title, text(R.id.track_title));
        assertTrue(visible(R.id.pause));
        AlertDialog dialog = infoDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.title_text).getVisibility());
        assertEquals(title, text(dialog, R.id.title_text));
    }

    /** Drags the seek bar as a user does; playback and the elapsed time follow. */
    void dragSeekBar(int position, String elapsed) {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(ScreenHost.DURATION_MS, seekBar.getMax());
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, position, true);
        host.pump();
        assertEquals(position, host.audio.get().getPosition());
        assertEquals(elapsed, ((TextView) screen.findViewById(R.id.time_current)).getText().toString());
    }

    /**
     * With nothing played, "Go to current track" says so; with the row playing and the list at
     * its top, it brings the row into view. The list is made a pixel high, so only the rows it is
     * scrolled to show.
     */
    void gotoCurrentTrack(int index) {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        host.tapRow(screen, index);
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 1));
        recycler.scrollToPosition(0);
        assertFalse(inView(recycler, index));
        ShadowToast.reset();
        menu(R.id.goto_current_track);
        assertTrue(inView(recycler, index));
        assertEquals(0, ShadowToast.shownToastCount());
    }

    private static boolean inView(RecyclerView recycler, int index) {
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1);
        LinearLayoutManager layout = (LinearLayoutManager) recycler.getLayoutManager();
        return layout.findFirstVisibleItemPosition() <= index && index <= layout.findLastVisibleItemPosition();
    }

    /** The row's cache mark: the framework drawable it shows, or 0 for none. */
    int cacheMark(int index) {
        Drawable mark = ((ImageView) host.row(screen, index).findViewById(R.id.row_cache)).getDrawable();
        return mark == null ? 0 : shadowOf(mark).getCreatedFromResId();
    }

    /** A plain download (group 12) marks its row when it finishes; deleting it clears the mark. */
    void downloadMarksTheRow(int index) throws InterruptedException {
        select(index, 12);
        host.runIntentService(host.downloads.get(host.downloads.size() - 1));
        host.pump();
        assertEquals(android.R.drawable.stat_sys_download_done, cacheMark(index));
        deleteDownload(index);
        assertEquals(0, cacheMark(index));
    }

    /** Deletes the row's download (group 19) and waits until the cache has let it go. */
    void deleteDownload(int index) throws InterruptedException {
        select(index, 19);
        AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
        for (int i = 0; i < 200 && cache.getItem(item(index).uri).pinned; i++) {
            Thread.sleep(10);
            host.pump();
        }
        host.pump();
    }

    AudioItem item(int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        return (AudioItem) ((PlaylistAdapter) recycler.getAdapter()).getItem(index);
    }

    /** Builds the row's context menu as a long press does and returns its items. */
    List<MenuItem> contextMenu(int index) {
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        host.row(screen, index).createContextMenu(menu);
        List<MenuItem> items = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            items.add(menu.getItem(i));
        }
        return items;
    }

    void select(int index, int group) {
        for (MenuItem item : contextMenu(index)) {
            if (item.getGroupId() == group) {
                screen.onContextItemSelected(item);
                host.pump();
                return;
            }
        }
        throw new AssertionError("no group " + group + " for track " + index);
    }

    static List<Integer> groups(List<MenuItem> items) {
        List<Integer> groups = new ArrayList<>();
        for (MenuItem item : items) {
            groups.add(item.getGroupId());
        }
        return groups;
    }

    AlertDialog infoDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog);
        assertTrue(dialog.isShowing());
        return (AlertDialog) dialog;
    }

    /** Runs the info loader's background work and delivers its result. */
    void finishLoading() throws InterruptedException {
        for (int i = 0; i < 500 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()); i++) {
            Thread.sleep(10);
            host.pump();
        }
    }

    /** A SHOUTcast station's status page on a loopback port; the caller stops it. */
    static HttpServer startStation() throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = "<html><body>12,1,40,100,9,128,Band - Song, Live</body></html>".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    /** Storage mounted and writable, and a phone radio, as setting a tone needs. */
    void allowTones() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf((TelephonyManager) host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
    }

    /** The user's WRITE_SETTINGS grant, which Settings.System.canWrite reads from app ops. */
    void setCanWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(AppOpsManager.class);
        appOps.setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }
}
