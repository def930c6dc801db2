package com.gartalio.lengkap.lagu.duet.roma.irama;

/** The largest bitmap a hardware canvas takes, as MaxTextureSizeLinearLayout measured it. */
public final class TextureLimits {
    public static int maxWidth = 2048;
    public static int maxHeight = 2048;

    private TextureLimits() {
    }
}
