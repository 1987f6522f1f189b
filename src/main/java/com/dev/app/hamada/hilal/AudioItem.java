package com.dev.app.hamada.hilal;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist: where it is (an asset file, a web file, a live stream) and what it is
 * called. Artist, album and year stay empty until something reads them from the track.
 */
public class AudioItem implements Parcelable {
    private static final String TAG = "AudioItem";

    /**
     * The kinds of track, as written in the track_types arrays ("asset", "web", "live_stream",
     * "playlist").
     */
    public enum TrackType {
        /** A file under the playlist's folder in the app's assets. */
        ASSET,
        /** A file on a web server: it can be streamed, downloaded and cached. */
        WEB,
        /** A live stream (a shoutcast/icecast server); it has no end and is never cached. */
        LIVE_STREAM,
        /** A playlist file (m3u) on a web server; expanding the list replaces it with its tracks. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public boolean needsExpanding() {
            return this == PLAYLIST;
        }

        /** Parses a track_types entry; an entry that names no type throws IllegalArgumentException. */
        public static TrackType parse(String type) {
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.ASSET);

    public String title;
    public String description;
    /** The asset file name (relative to the playlist folder) or the http URL. */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** One shared item with empty fields, for callers that need an item that matches no track. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** A web file can be downloaded into the cache; assets and live streams cannot. */
    public boolean isCacheable() {
        return type == TrackType.WEB;
    }

    /** Web files and live streams have a URL that means something to others. */
    public boolean hasShareableUri() {
        return type == TrackType.WEB || type == TrackType.LIVE_STREAM;
    }

    /** The same track: same address and same title. */
    public boolean isSameAs(AudioItem other) {
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** isSameAs for items that may be null: two nulls are the same, a null and an item are not. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == b || (a != null && a.isSameAs(b));
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("uri", uri);
        json.put("title", title);
        json.put("description", description);
        json.put("type", type.name());
        json.putOpt("artist", artist);
        json.putOpt("album", album);
        json.putOpt("year", year);
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("type")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(type.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
