package com.gartalio.lengkap.lagu.duet.roma.irama;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist. */
public class AudioItem implements Parcelable {

    /** Where a track comes from; PLAYLIST is a remote list that the expander replaces by its tracks. */
    public enum TrackType {
        ASSET, FILE, URL, LIVE, PLAYLIST;

        public boolean isLive() {
            return this == LIVE;
        }

        /**
         * The type token is a constant name in any case ("asset", "url", ...); an empty or unknown
         * token takes the type from the uri: http(s) is URL, file: or an absolute path is FILE,
         * anything else an asset.
         */
        static TrackType parse(String text, String uri) {
            if (text != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(text.trim())) {
                        return type;
                    }
                }
            }
            String lower = uri != null ? uri.trim().toLowerCase(Locale.US) : "";
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                return URL;
            }
            if (lower.startsWith("file:") || lower.startsWith("/")) {
                return FILE;
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

    /** Asset name relative to the playlist's folder, a file path, or a URL. */
    public String uri;
    public String title;
    public String description;
    /** Share text only; nothing fills them, but they are saved and parcelled. */
    public String artist, album, year;
    public TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** The one shared placeholder; no track is the same as it. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    public boolean isCacheable() {
        return trackType == TrackType.URL && uri != null && uri.length() > 0;
    }

    /** URL and LIVE tracks append their uri to the share text. */
    public boolean hasDisplayUrl() {
        return trackType == TrackType.URL || trackType == TrackType.LIVE;
    }

    /** Same non-empty uri and same type. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.length() > 0 && uri.equals(other.uri)
                && trackType == other.trackType;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(trackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.trackType = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
