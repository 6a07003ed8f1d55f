/*
 * Holds one screen's ordered AudioItems and a current index, and moves that index through
 * sequential or shuffled order under three repeat modes. PlaylistBuilder makes a playlist from
 * string-array resources. PlaylistExpander does the same but fetches podcast RSS feeds, so it runs
 * off the main thread and can be cancelled. PlaylistFileTask saves and loads a playlist as JSON in
 * app-private storage. The task classes share one State enum and report through volatile state
 * fields that other threads poll.
 */
package com.ralsavia;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The tracks of one screen, with a current index (-1 = none) and the shuffle and repeat modes that
 * decide where advance() and previous() go. Two playlists match (are the same list) when they have
 * the same playlistId, the class name of their screen.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum PlaylistSource { AUTOMATIC }

    /**
     * MANUAL: the user asked for the next track. COMPLETED: the current track finished playing.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * Counts every construction in the process for logState(), and is never decremented.
     */
    private static final AtomicInteger created = new AtomicInteger();

    /**
     * The only field matches() compares; two null ids count as a match.
     */
    String playlistId;
    // Settings the managers carry over to the expanded playlist.
    String title;
    String url;
    String fileUrl;
    String description;
    String startDate;
    String timeFormat;
    String dateFormat;
    String timeZone;
    /**
     * The asset sub-folder of the asset tracks; null or empty when their uris are full asset paths.
     */
    String folder;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    RepeatMode repeatMode = RepeatMode.OFF;
    /**
     * toJson does not save this, so a loaded playlist starts Stopped.
     */
    AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    private final List<AudioItem> items = new ArrayList<>();
    /**
     * setCurrentIndex does not check the range, so getCurrentItem returns null for -1 and for any
     * out-of-range value.
     */
    private int currentIndex = -1;
    /**
     * Play order in SHUFFLE mode, made by shuffle().
     */
    private List<Integer> order;

    Playlist() {
        created.incrementAndGet();
    }

    static void logState() {
        Log.d("Playlist", "playlists created: " + created.get());
    }

    /**
     * True when any entry of the arrays is a podcast feed, which needs expanding.
     */
    static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        String[] files = resources.getStringArray(filesArrayId);
        // The loop runs over the files array's length and reads types at the same index, so the
        // types array must be at least as long.
        for (int i = 0; i < files.length; i++) {
            if (AudioItem.TrackType.forName(types[i]) == AudioItem.TrackType.PODCAST) {
                return true;
            }
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        // An out-of-range index, -1 included, gives null instead of throwing.
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /**
     * The index of this very item, or -1.
     */
    public int indexOf(AudioItem item) {
        return items.indexOf(item);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // The first match wins when uris repeat, and a null uri matches a track whose uri is
            // null.
            if (TextUtils.equals(uri, items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The same list: the same playlistId.
     */
    public boolean matches(Playlist other) {
        return other != null && TextUtils.equals(playlistId, other.playlistId);
    }

    /**
     * The same instance.
     */
    public boolean isSame(Object other) {
        return this == other;
    }

    /**
     * Makes a new play order with every track once, starting with the current track.
     */
    public void shuffle() {
        // Each call builds a fresh list and discards the previous order.
        order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        // With no current track, the order stays fully random. Example: 4 tracks, current 2,
        // shuffled [3, 2, 0, 1] becomes [2, 3, 0, 1].
        if (isValidIndex(currentIndex)) {
            // Integer.valueOf makes remove drop the value, not the element at that position.
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    private List<Integer> playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            // The mode may have been set without shuffle(), or the tracks changed since.
            if (order == null || order.size() != items.size()) {
                shuffle();
            }
            return order;
        }
        // SEQUENTIAL order is built anew on each call as 0, 1, …, size-1.
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }
        return sequence;
    }

    /**
     * Moves to the next track in play order; false when there is none. In ONE_TRACK mode a
     * COMPLETED track is played again. After the last track ALL_TRACKS starts over, and the other
     * modes stop with no current track (-1), so that the next advance starts at the first.
     */
    public boolean advance(AdvanceReason reason) {
        if (items.isEmpty()) {
            return false;
        }
        // Repeating one track leaves currentIndex unchanged and returns true; a MANUAL advance
        // still moves on.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            return true;
        }
        List<Integer> playOrder = playOrder();
        // indexOf gives -1 when currentIndex is -1 or not in the order, so position 0 starts at
        // the first track of the play order.
        int position = playOrder.indexOf(currentIndex) + 1;
        // Example: 3 tracks in sequence with current 2 gives position 3, which is past the end.
        // OFF and ONE_TRACK return false with -1, and ALL_TRACKS goes to index 0.
        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                currentIndex = -1;
                return false;
            }
            position = 0;
        }
        currentIndex = playOrder.get(position);
        return true;
    }

    /**
     * Moves to the previous track in play order. Before the first, ALL_TRACKS goes to the last
     * track and the other modes stay at the first.
     */
    public void previous() {
        if (items.isEmpty()) {
            return;
        }
        List<Integer> playOrder = playOrder();
        // With currentIndex -1 the position is -2, which is handled like stepping back from the
        // first track.
        int position = playOrder.indexOf(currentIndex) - 1;
        if (position < 0) {
            // Example: 3 tracks in sequence with current 0: ALL_TRACKS gives 2, while OFF and
            // ONE_TRACK stay at 0.
            position = repeatMode == RepeatMode.ALL_TRACKS ? playOrder.size() - 1 : 0;
        }
        currentIndex = playOrder.get(position);
    }

    /**
     * Only the id, title, modes, index and tracks are written. The url, folder, the other settings
     * and the shuffle order are not, so a loaded playlist has them null and builds a new shuffle
     * on first use.
     */
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        // JSONObject.put with a null value removes the key, so a null id or title is left out of
        // the file.
        json.put("playlistId", playlistId);
        json.put("title", title);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(item.toJson());
        }
        json.put("tracks", tracks);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        // optString with a null fallback turns a missing id or title back into null.
        playlist.playlistId = json.optString("playlistId", null);
        playlist.title = json.optString("title", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        // The index is taken as saved and is not checked against the number of tracks.
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray tracks = json.getJSONArray("tracks");
        for (int i = 0; i < tracks.length(); i++) {
            playlist.items.add(AudioItem.fromJson(tracks.getJSONObject(i)));
        }
        return playlist;
    }

    /**
     * Builds a playlist, with the tracks of the resource arrays when withTracks is called.
     */
    public static class PlaylistBuilder {
        String key;
        PlaylistSource source;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String playlistId;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(Context context) {
        }

        /**
         * One track per entry of the four string arrays; the type strings are TrackType names.
         */
        PlaylistBuilder withTracks(Context context, int filesArrayId, int titlesArrayId, int descriptionsArrayId, int typesArrayId) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesArrayId);
            String[] titles = resources.getStringArray(titlesArrayId);
            String[] descriptions = resources.getStringArray(descriptionsArrayId);
            String[] types = resources.getStringArray(typesArrayId);
            for (int i = 0; i < files.length; i++) {
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], AudioItem.TrackType.forName(types[i])));
            }
            return this;
        }

        /**
         * Each build() makes a new Playlist whose own list holds the collected tracks. Its
         * currentIndex starts at -1 and its shuffle order at null.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.playlistId = playlistId;
            playlist.items.addAll(tracks);
            return playlist;
        }
    }

    /**
     * Saves a playlist to, or loads one from, an app-private file as JSON.
     */
    public static class PlaylistFileTask {
        enum State { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Volatile, so another thread that polls the state sees the worker's changes, and a
         * CANCELLED set by another thread stops load().
         */
        volatile State state = State.PENDING;
        /**
         * Modification time of the loaded file, in epoch milliseconds.
         */
        long lastModified;
        /**
         * The playlist given to save, or the one that load() produced.
         */
        private Playlist playlist;

        PlaylistFileTask() {
        }

        PlaylistFileTask(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == State.PENDING;
        }

        boolean isRunning() {
            return state == State.RUNNING;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        boolean isFailed() {
            return state == State.FAILED;
        }

        /**
         * Needs the playlist passed to the constructor. MODE_PRIVATE replaces any earlier file
         * instead of appending to it.
         */
        void save(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
                out.write(playlist.toJson().toString().getBytes(StandardCharsets.UTF_8));
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            } catch (JSONException e) {
                state = State.FAILED;
                // Wrapped, so callers handle a single exception type, and the state is FAILED
                // either way.
                throw new IOException(e);
            }
            state = State.DONE;
        }

        /**
         * Throws FileNotFoundException when there is no such file. A file that is not a playlist
         * leaves the task failed.
         */
        void load(Context context, String fileName) throws IOException {
            state = State.RUNNING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(fileName)) {
                // Read after the open succeeds, so a missing file throws before lastModified is
                // set.
                lastModified = context.getFileStreamPath(fileName).lastModified();
                byte[] buffer = new byte[8192];
                // State is checked after each 8 KB read, so setting CANCELLED from another thread
                // stops the read within one buffer.
                for (int n = in.read(buffer); n != -1 && state != State.CANCELLED; n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } catch (IOException e) {
                state = State.FAILED;
                throw e;
            }
            // A cancelled load keeps the previous playlist and stays CANCELLED.
            if (state == State.CANCELLED) {
                return;
            }
            try {
                // Example: a file holding "[]" or plain text, or one missing a required key, fails
                // here, leaving the state FAILED and the playlist unchanged.
                playlist = fromJson(new JSONObject(bytes.toString("UTF-8")));
                state = State.DONE;
            } catch (JSONException e) {
                e.printStackTrace();
                state = State.FAILED;
            }
        }

        Playlist getPlaylist(Context context) {
            // Returns null for a task made with no playlist until a load succeeds.
            return playlist;
        }
    }

    /**
     * The managers' expansion task: makes the playlist from the four arrays, replacing each
     * podcast feed with one REMOTE track per episode (an RSS item with an enclosure) and keeping
     * the other entries. A feed that cannot be fetched or read is skipped.
     */
    public static class PlaylistExpander {
        /**
         * Within this class only cancel() and finish() write it, and both are synchronized, so
         * once CANCELLED it stays CANCELLED.
         */
        volatile PlaylistFileTask.State state = PlaylistFileTask.State.PENDING;
        final String playlistId;
        String title;
        String url;
        String fileUrl;
        String description;
        String startDate;
        String timeFormat;
        String dateFormat;
        String timeZone;
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * The feed being read, so that cancel() can break off the read.
         */
        private volatile HttpURLConnection connection;

        PlaylistExpander(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        boolean isPending() {
            return state == PlaylistFileTask.State.PENDING;
        }

        boolean isRunning() {
            return state == PlaylistFileTask.State.RUNNING;
        }

        boolean isCancelled() {
            return state == PlaylistFileTask.State.CANCELLED;
        }

        /**
         * Disconnecting from this thread makes a read that is blocked in addEpisodes fail, so the
         * cancel does not wait for the feed to finish.
         */
        synchronized void cancel() {
            state = PlaylistFileTask.State.CANCELLED;
            // Copied to a local because addEpisodes can clear the field between the null check and
            // disconnect().
            HttpURLConnection connection = this.connection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        /**
         * A cancelled task stays cancelled.
         */
        private synchronized void finish(PlaylistFileTask.State result) {
            if (state != PlaylistFileTask.State.CANCELLED) {
                state = result;
            }
        }

        PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Goes through finish(), so a cancel made before expand() starts is kept and the loop
            // below does not run.
            finish(PlaylistFileTask.State.RUNNING);
            // The four arrays are indexed by the files array's length, so the other three must be
            // at least as long; a cancel stops the loop between entries.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem.TrackType type = AudioItem.TrackType.forName(trackTypes[i]);
                if (type == AudioItem.TrackType.PODCAST) {
                    // A feed that cannot be read adds no episodes; the other entries stay.
                    try {
                        addEpisodes(files[i]);
                    } catch (IOException | XmlPullParserException e) {
                        e.printStackTrace();
                    } catch (RuntimeException e) {
                        // cancel() disconnecting a connection that is still opening may fail it so.
                        if (!isCancelled()) {
                            throw e;
                        }
                    }
                } else {
                    tracks.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                }
            }
            // A cancel during the loop keeps CANCELLED, so toPlaylist returns null even when every
            // entry was read.
            finish(PlaylistFileTask.State.DONE);
            return this;
        }

        /**
         * Appends each episode to tracks in feed order, after the entries that come before this
         * feed.
         */
        private void addEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();
            // Published before any network read so that cancel() can disconnect it.
            this.connection = connection;
            try {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the encoding from the XML declaration.
                parser.setInput(connection.getInputStream(), null);
                boolean inItem = false;
                String itemTitle = null;
                String itemDescription = null;
                String enclosureUrl = null;
                // A cancel ends parsing at the next event, and any episodes already added stay in
                // tracks.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !isCancelled(); event = parser.next()) {
                    // Only RSS's own elements count, not namespaced ones such as itunes:title.
                    if (event == XmlPullParser.START_TAG && "".equals(parser.getNamespace())) {
                        String name = parser.getName();
                        // Each new item resets the fields, so no title, description or url carries
                        // over from the previous episode.
                        if ("item".equals(name)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            enclosureUrl = null;
                        } else if (inItem && "title".equals(name)) {
                            // nextText leaves the parser at the element's end tag, so the loop
                            // does not see that END_TAG.
                            itemTitle = parser.nextText();
                        } else if (inItem && "description".equals(name)) {
                            itemDescription = parser.nextText();
                        } else if (inItem && "enclosure".equals(name)) {
                            enclosureUrl = parser.getAttributeValue(null, "url");
                        }
                    } else if (event == XmlPullParser.END_TAG && "item".equals(parser.getName())) {
                        inItem = false;
                        // Items without an enclosure are skipped, while title and description may
                        // be null. When an item has several enclosures, the last one's url is
                        // used.
                        if (enclosureUrl != null) {
                            tracks.add(new AudioItem(enclosureUrl, itemTitle, itemDescription, AudioItem.TrackType.REMOTE));
                        }
                    }
                }
            } finally {
                // Cleared before disconnecting so that a later cancel() finds no connection. This
                // runs on success, on error and on cancel alike.
                this.connection = null;
                connection.disconnect();
            }
        }

        /**
         * The expanded playlist, or null when the expansion failed or was cancelled.
         */
        Playlist toPlaylist() {
            // PENDING, RUNNING, CANCELLED and FAILED all give null; only an expand() that finished
            // yields a playlist.
            if (state != PlaylistFileTask.State.DONE) {
                return null;
            }
            Playlist playlist = new Playlist();
            playlist.playlistId = playlistId;
            playlist.title = title;
            playlist.url = url;
            playlist.fileUrl = fileUrl;
            playlist.description = description;
            playlist.startDate = startDate;
            playlist.timeFormat = timeFormat;
            playlist.dateFormat = dateFormat;
            playlist.timeZone = timeZone;
            // The new playlist gets its own list of the same AudioItem objects, with no current
            // track and the default modes.
            playlist.items.addAll(tracks);
            return playlist;
        }
    }
}
