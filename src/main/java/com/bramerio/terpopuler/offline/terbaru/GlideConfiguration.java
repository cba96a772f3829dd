package com.bramerio.terpopuler.offline.terbaru;

import com.bumptech.glide.d.a;
import com.bumptech.glide.f_2;
import com.bumptech.glide.load.DecodeFormat;

/**
 * Prefers 32-bit ARGB bitmaps, with alpha, at four bytes per pixel.
 */
public class GlideConfiguration implements a {
    @Override
    public final void a(f_2 builder) {
        // Explicitly set desired decode format
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
