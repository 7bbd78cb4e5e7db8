package com.Zalnodor.Juz30.ZalnodorMerduJuz30MaherAlMueaqly;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One playable track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /** How a track is played. FILE is a remote http(s) file. */
    public enum StreamType {
        ASSET, FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * The stream type of a track-type string from the *_track_types arrays: "asset" and
         * "stream" have their own types, anything else ("file") is a remote file.
         */
        static StreamType fromTrackType(String trackType) {
            if ("asset".equalsIgnoreCase(trackType)) {
                return ASSET;
            } else if ("stream".equalsIgnoreCase(trackType)) {
                return LIVE_STREAM;
            }
            return FILE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", StreamType.FILE);

    public String title;
    public String description;
    public String uri;
    public String extra1;
    public String extra2;
    public String extra3;
    public StreamType streamType;

    public AudioItem(String uri, String title, String description, StreamType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.streamType = type != null ? type : StreamType.FILE;
    }

    /** The one shared item with empty fields, used where "no track" must still be an item. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return streamType == StreamType.ASSET;
    }

    /** A remote file that can be downloaded to the cache: FILE with an http or https uri. */
    public boolean isDownloadable() {
        return streamType == StreamType.FILE && isUriShareable();
    }

    /** Whether the uri means something outside the app, that is an http or https URL. */
    public boolean isUriShareable() {
        if (uri == null) {
            return false;
        }
        final String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /** Same uri and same title. */
    public boolean matches(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** Whether two items are the same track; two nulls are, a null and an item are not. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        return a != null && a.matches(b);
    }

    @Override
    public String toString() {
        return "AudioItem[" + streamType + " " + uri + " \"" + title + "\"]";
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        extra1 = in.readString();
        extra2 = in.readString();
        extra3 = in.readString();
        final String type = in.readString();
        streamType = type != null ? StreamType.valueOf(type) : StreamType.FILE;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeString(streamType != null ? streamType.name() : null);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
