package com.taltavia;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import java.util.Locale;

/**
 * One track of a playlist: where it is (uri: a stream or file address, or an asset's name), its
 * texts, and its kind.
 */
public class AudioItem implements Parcelable {

    /** The kind of a track, parsed from the station arrays' type tokens live, file and asset. */
    public enum Kind {
        LIVE,
        FILE,
        ASSET;

        public boolean isLive() {
            return this == LIVE;
        }

        static Kind parse(String token) {
            return valueOf(token.trim().toUpperCase(Locale.ROOT));
        }
    }

    private static final AudioItem EMPTY = new AudioItem(null, null, null, Kind.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Kind type;

    public AudioItem(String uri, String title, String description, Kind type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** The shared item that stands for no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    /** True when both are tracks at the same address. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.uri != null && a.uri.equals(b.uri);
    }

    public boolean matches(AudioItem other) {
        return isSameTrack(this, other);
    }

    public boolean isAsset() {
        return type == Kind.ASSET;
    }

    /** A stream or file address that others can open too. */
    public boolean isShareable() {
        return URLUtil.isNetworkUrl(uri);
    }

    /** A remote file, which the audio cache can keep. */
    public boolean isDownloadable() {
        return type == Kind.FILE && isShareable();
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
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Kind.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
