package com.gartalio.lengkap.lagu.duet.roma.irama;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.d.a;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements a {
    @Override
    public final void a(GlideBuilder builder) {
        // Prefer 32-bit ARGB bitmaps for every load this builder configures.
        builder.g = DecodeFormat.PREFER_ARGB_8888;
    }
}
