/*
 * A Glide module that sets one global option, ARGB_8888 decoding, and registers no components of
 * its own.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public final void applyOptions(Context context, GlideBuilder builder) {
        // Explicitly set desired decode format
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }

    /**
     * Left empty, so Glide's default loaders and decoders stay in use.
     */
    @Override
    public void registerComponents(Context context, Glide glide) {
    }
}
