package com.gartalio.lengkap.lagu.duet.roma.irama;

/** A stream's status as its SHOUTcast server reports it on 7.html. */
final class TrackMetadata {
    private static final TrackMetadata EMPTY = new TrackMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** STREAMSTATUS: 0 offline, any other value online. */
    final int online;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    /** kbit/s */
    final int bitrate;
    private final String streamTitle;

    TrackMetadata(int currentListeners, int online, int peakListeners, int maxListeners,
                  int uniqueListeners, int bitrate, String streamTitle) {
        this.currentListeners = currentListeners;
        this.online = online;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.streamTitle = streamTitle;
    }

    /** The one shared "no stream data" instance; callers compare with ==. */
    static TrackMetadata empty() {
        return EMPTY;
    }

    /** The song now playing (SONGTITLE), "" when none. */
    String getStreamTitle() {
        return streamTitle;
    }
}
