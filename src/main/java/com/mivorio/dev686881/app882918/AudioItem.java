package com.mivorio.dev686881.app882918;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist. Parcelable, so screens keep it in their saved state and hand it on in
 * intents.
 */
public class AudioItem implements Parcelable {
    /** An asset name relative to the playlist's folder, a file path or a remote URL. */
    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType trackType;

    public AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /** A stand-in for "no item": it has no uri, so it is never the same track as another item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.AUDIO);
    }

    public static boolean sameTrack(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri)
                && TextUtils.equals(title, other.title) && trackType == other.trackType;
    }

    /** The uri names a place on the network rather than an asset or a file. */
    public boolean isRemote() {
        return uri != null && uri.contains("://") && !uri.startsWith("file://");
    }

    /** The uri is one the cache can download. */
    public boolean isDownloadable() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    public boolean isAsset() {
        return !TextUtils.isEmpty(uri) && !uri.contains("://") && !uri.startsWith("/");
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
