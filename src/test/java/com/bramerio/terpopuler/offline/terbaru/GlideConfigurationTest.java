/*
 * Checks that the Glide singleton built for the application prefers ARGB_8888 decoding. It reads
 * the format by reflection through the declared getDecodeFormat method, which it makes accessible
 * first.
 */
package com.bramerio.terpopuler.offline.terbaru;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

    @Test
    public void glideFromManifestDecodesArgb8888() throws Exception {
        // Glide.get builds the singleton on its first call, which is when the configuration is
        // applied.
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());

        // Glide's own default is RGB_565, so only the manifest's module gives ARGB_8888.
        Method getDecodeFormat = Glide.class.getDeclaredMethod("getDecodeFormat");
        // getDeclaredMethod also returns non-public methods, and setAccessible is needed before
        // invoking one of them.
        getDecodeFormat.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, getDecodeFormat.invoke(glide));
    }
}
