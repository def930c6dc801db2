/*
 * Glide module that asks Glide to decode images as ARGB_8888 where it can; registerComponents adds
 * no components.
 */
package com.gartalio.lengkap.lagu.duet.roma.irama;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.load.DecodeFormat;

public class GlideConfiguration implements GlideModule {
    @Override
    public void applyOptions(android.content.Context context, GlideBuilder builder) {
        builder.setDecodeFormat(DecodeFormat.PREFER_ARGB_8888);
    }
    @Override public void registerComponents(android.content.Context context, com.bumptech.glide.Glide glide) { }
}
