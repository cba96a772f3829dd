package com.bramerio.terpopuler.offline.terbaru;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Parcelable and deliberately not Serializable, so that
 * Intent.putExtra(name, item) stays unambiguous.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. The resource arrays name it with the lower-case tokens that
     * {@link #parse} reads. M3U is only ever a token: the builder expands it into items of the
     * other kinds.
     */
    public enum Source {
        ASSET, FILE, REMOTE, LIVE, M3U;

        boolean isLive() {
            return this == LIVE;
        }

        boolean isExpandable() {
            return this == M3U;
        }

        /** The one parser of track-type tokens; case-insensitive, unknown tokens are refused. */
        static Source parse(String token) {
            if (token != null) {
                for (Source source : values()) {
                    if (source.name().equalsIgnoreCase(token.trim())) {
                        return source;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }

        String token() {
            return name().toLowerCase(Locale.US);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", Source.ASSET);

    /** An asset path relative to the playlist folder, a file path or an http(s) URL; the cache key. */
    String uri;
    String title = "";
    String description = "";
    String album = "";
    String artist = "";
    String year = "";
    Source source;

    AudioItem(String uri, Source source) {
        this.uri = uri;
        this.source = source;
    }

    static AudioItem empty() {
        return EMPTY;
    }

    boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A downloadable file; callers also test !source.isLive(). */
    boolean isRemote() {
        return source == Source.REMOTE;
    }

    /** Whether the uri means something outside the app, so it may be shared. */
    boolean hasPublicUri() {
        return source == Source.REMOTE || source == Source.LIVE;
    }

    boolean isSameAs(AudioItem other) {
        return other != null && this != EMPTY && other != EMPTY
                && source == other.source && TextUtils.equals(uri, other.uri);
    }

    static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.isSameAs(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(source.name());
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), Source.valueOf(in.readString()));
            item.title = in.readString();
            item.description = in.readString();
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
