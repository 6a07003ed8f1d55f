/*
 * A track's data has three encodings that must stay in step: toJson with fromJson, writeToParcel
 * with the Parcel constructor, and the enum name for trackType in both. Identity is the uri alone,
 * through isSameTrack and sameTrack; the player relies on this to decide whether a request is for
 * the current track. isAsset, isRemote and isCacheable all come down to whether the type is ASSET.
 */
package com.ralsavia;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

/**
 * One track of a playlist. For an asset track the uri is a path inside the app's assets, relative
 * to the playlist's folder when that is set; for the other types it is an http(s) url.
 */
public class AudioItem implements Parcelable {

    /**
     * The track-type strings of the track_types arrays are these names in lower case: "asset",
     * "remote", "stream", "podcast".
     */
    public enum TrackType {
        /** A file packaged in the app's assets. */
        ASSET,
        /** An audio file at a url. */
        REMOTE,
        /** A live stream, such as a Shoutcast station. */
        STREAM,
        /** A podcast RSS feed. Expanding the playlist replaces it with one REMOTE track per episode. */
        PODCAST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        static TrackType forName(String name) {
            // Locale.ROOT keeps the upper-casing free of device-language case rules. A name that
            // is not one of the four throws IllegalArgumentException.
            return valueOf(name.toUpperCase(Locale.ROOT));
        }
    }

    String uri;
    String title;
    String artist;
    String album;
    String year;
    String description;
    TrackType trackType;

    AudioItem(String uri, String title, String description, TrackType trackType) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
    }

    /**
     * Stands for "no track": its empty uri is the same track as no real item.
     */
    static AudioItem empty() {
        return new AudioItem("", "", "", TrackType.ASSET);
    }

    boolean isAsset() {
        return trackType == TrackType.ASSET;
    }

    /**
     * Remote items have a url, which is worth sharing.
     */
    boolean isRemote() {
        // Every type other than ASSET counts as remote, live streams and podcast feeds included.
        return !isAsset();
    }

    /**
     * Anything at a url can be downloaded to the audio cache; callers leave out live streams.
     */
    boolean isCacheable() {
        return isRemote();
    }

    /**
     * The same track is the same uri.
     */
    boolean isSameTrack(AudioItem other) {
        // A null uri on this side never matches, not even another null uri.
        return other != null && uri != null && uri.equals(other.uri);
    }

    static boolean sameTrack(AudioItem a, AudioItem b) {
        // The added null check on a makes either argument nullable: sameTrack(null, x) is false.
        return a != null && a.isSameTrack(b);
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // org.json drops a key whose value is null, so unset fields are left out and fromJson
        // reads them back as null.
        json.put("uri", uri);
        json.put("title", title);
        json.put("artist", artist);
        json.put("album", album);
        json.put("year", year);
        json.put("description", description);
        json.put("trackType", trackType.name());
        return json;
    }

    static AudioItem fromJson(JSONObject json) throws JSONException {
        // uri and trackType are required, and a missing one throws JSONException. The other fields
        // fall back to null.
        AudioItem item = new AudioItem(json.getString("uri"), json.optString("title", null),
                json.optString("description", null), TrackType.valueOf(json.getString("trackType")));
        item.artist = json.optString("artist", null);
        item.album = json.optString("album", null);
        item.year = json.optString("year", null);
        return item;
    }

    protected AudioItem(Parcel in) {
        // The read order must match writeToParcel field for field; reordering either side shifts
        // every value after the change.
        uri = in.readString();
        title = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
        trackType = TrackType.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(trackType.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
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
