package com.bramerio.terpopuler.offline.terbaru;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Does the Android system's part for the screens under Robolectric: it runs one AudioService and
 * one AudioCacheService, hands their binders to bindService, delivers every started service
 * intent to its service, and plays every track as a media file of three minutes.
 */
final class ScreenHost {

    static final int DURATION_MS = 180000;
    static final String P = "com.bramerio.terpopuler.offline.terbaru.";

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<AudioService> audio;
    final ServiceController<AudioCacheService> cache;
    /** FileDownloader intents, which a test runs itself when it serves the download. */
    final List<Intent> downloads = new ArrayList<>();
    private int startId;

    ScreenHost() {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(DURATION_MS, 0));
        audio = Robolectric.buildService(AudioService.class).create();
        cache = Robolectric.buildService(AudioCacheService.class).create();
        // The screens bind with the START intent, or with PLAY when a track is tapped first.
        IBinder audioBinder = audio.get().onBind(new Intent());
        for (String action : new String[]{"START", "PLAY"}) {
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "audio.action." + action, null, app, AudioService.class),
                    new ComponentName(app, AudioService.class), audioBinder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(P + "AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.get().onBind(new Intent()));
    }

    /** Starts the screen as its launcher entry does, or recreated from saved state. */
    <T extends Activity> ActivityController<T> launch(Class<T> screen, Bundle savedState) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, launchIntent(screen));
        controller.create(savedState).start().postCreate(savedState).resume().visible();
        pump();
        return controller;
    }

    Intent launchIntent(Class<? extends Activity> screen) {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, screen);
    }

    /** Delivers started service intents and runs the main looper until both are quiet. */
    void pump() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            deliver(intent);
        }
    }

    private void deliver(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            audio.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cache.withIntent(intent).startCommand(0, ++startId);
        } else if (name.equals(FileDownloader.class.getName())) {
            downloads.add(intent);
        } else {
            runIntentService(intent);
        }
    }

    /** Runs the intent on a fresh IntentService, on this thread, as its worker would. */
    void runIntentService(Intent intent) {
        try {
            Class<?> serviceClass = Class.forName(intent.getComponent().getClassName());
            IntentService service = (IntentService) Robolectric.buildService(serviceClass.asSubclass(IntentService.class), intent).create().get();
            Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
            onHandleIntent.setAccessible(true);
            onHandleIntent.invoke(service, intent);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of the track at the index. */
    void tapRow(Activity screen, int index) {
        View row = row(screen, index);
        row.performClick();
        pump();
    }

    View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 1080, 1920);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }

    void destroy() {
        audio.destroy();
        cache.destroy();
    }
}
