/*
 * Opens every launcher activity of the app in a Robolectric host with native rendering on a
 * 360x640dp screen and taps its first row. It then saves what the window draws as a PNG and prints
 * the now-playing text from the host's audio.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertFalse;

/**
 * The start: under Robolectric, the Android host here, it starts each screen from its launcher
 * entry, taps the first track and writes a screenshot to target/screens/<activity>.png. It is not
 * part of the default test run; the README gives its command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartScreens {

    @Test
    public void startEachScreen() throws Exception {
        ScreenHost host = new ScreenHost();
        // setPackage limits the query to this app's own launcher activities.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        java.util.List<ResolveInfo> screens = host.app.getPackageManager().queryIntentActivities(launcher, 0);
        assertFalse("no launcher entry", screens.isEmpty());
        File dir = new File("target/screens");
        dir.mkdirs();
        for (ResolveInfo info : screens) {
            // asSubclass throws ClassCastException if a launcher entry is not an Activity, failing
            // the run rather than launching it.
            Class<? extends Activity> screenClass = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            Activity screen = host.launch(screenClass, null).get();
            host.tapRow(screen, 0);

            View root = screen.getWindow().getDecorView();
            // The bitmap takes the decor view's laid-out size, so the screen must be measured by
            // the time it is launched and tapped; a zero width or height makes createBitmap throw.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File file = new File(dir, screenClass.getSimpleName() + ".png");
            try (OutputStream out = new FileOutputStream(file)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Started " + screenClass.getSimpleName() + ", playing \""
                    + host.audio.get().getNowPlayingText() + "\"; screenshot: " + file.getAbsolutePath());
        }
        host.destroy();
    }
}
