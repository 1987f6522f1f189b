package com.dev.app.hamada.hilal;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of one screen, the current track and the play order (sequential or shuffled) with
 * the repeat rule. The id is the playlist's path, which is also the asset folder of its files.
 */
public class Playlist {
    private static final String TAG = "Playlist";

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum LoadMode { AUTOMATIC }

    /** MANUAL: the user asked for the next track. AUTOMATIC: the current track ended. */
    public enum AdvanceReason { MANUAL, AUTOMATIC }

    public String id;
    public String name;
    /** Asset folder; an asset item's file is folder + "/" + uri. */
    public String folder;
    public String description;
    public String author;
    public String category;
    public String imageUrl;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The player's state when the screen last handed this list to the service. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    private int currentIndex = -1;
    /** The play order while shuffled: item indexes, current track first after shuffle(). */
    private int[] order;

    Playlist(String id, String name, List<AudioItem> items) {
        this.id = id;
        this.name = name;
        this.folder = id;
        this.items.addAll(items);
    }

    /** Nothing to check: a playlist keeps its own index and order consistent. */
    public static void validate() {
    }

    /** True when a track type in the arrays is a playlist file that must be expanded. */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesRes);
        String[] files = resources.getStringArray(filesRes);
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.TrackType.parse(types[i]).needsExpanding())
                return true;
        }
        return false;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /** The uri of the item at index, or null. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        }
        return -1;
    }

    /** The same playlist: same id, whatever its tracks or current track. */
    public boolean isSameAs(Playlist other) {
        return other != null && TextUtils.equals(id, other.id);
    }

    /** The same playlist in the same state: same id, same tracks in the same places, same current track. */
    public boolean matches(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof Playlist))
            return false;
        Playlist other = (Playlist) o;
        if (!isSameAs(other) || currentIndex != other.currentIndex || items.size() != other.items.size())
            return false;
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(other.items.get(i)))
                return false;
        }
        return true;
    }

    /** The same play order: both sequential, or shuffled into the same order. */
    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(playOrder(), other.playOrder());
    }

    /** Makes a new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            indexes.add(i);
        Collections.shuffle(indexes);
        if (isValidIndex(currentIndex)) {
            indexes.remove(Integer.valueOf(currentIndex));
            indexes.add(0, currentIndex);
        }
        order = new int[indexes.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = indexes.get(i);
    }

    /**
     * Moves to the next track in play order and returns its index. A track that ended under
     * ONE_TRACK is played again. Past the last track, ALL_TRACKS starts over; otherwise nothing
     * changes and -1 is returned.
     */
    public int advance(AdvanceReason reason) {
        if (items.isEmpty())
            return -1;
        if (reason == AdvanceReason.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
            return currentIndex;
        int position = positionOf(currentIndex) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = 0;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /**
     * Moves to the previous track in play order and returns its index. Before the first track,
     * ALL_TRACKS goes to the last; otherwise nothing changes and -1 is returned.
     */
    public int previous() {
        if (items.isEmpty())
            return -1;
        int position = positionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return -1;
            position = items.size() - 1;
        }
        currentIndex = playOrder()[position];
        return currentIndex;
    }

    /** The item indexes in play order. */
    private int[] playOrder() {
        if (shuffleMode == ShuffleMode.SHUFFLE) {
            if (order == null || order.length != items.size())
                shuffle();
            return order;
        }
        int[] sequence = new int[items.size()];
        for (int i = 0; i < sequence.length; i++)
            sequence[i] = i;
        return sequence;
    }

    /** Where index stands in the play order; -1 for no track. */
    private int positionOf(int index) {
        int[] playOrder = playOrder();
        for (int i = 0; i < playOrder.length; i++) {
            if (playOrder[i] == index)
                return i;
        }
        return -1;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.putOpt("name", name);
        json.putOpt("folder", folder);
        json.putOpt("description", description);
        json.putOpt("author", author);
        json.putOpt("category", category);
        json.putOpt("imageUrl", imageUrl);
        json.put("shuffleMode", shuffleMode.name());
        json.put("repeatMode", repeatMode.name());
        json.put("currentIndex", currentIndex);
        if (order != null)
            json.put("order", new JSONArray(order));
        JSONArray array = new JSONArray();
        for (AudioItem item : items)
            array.put(item.toJson());
        json.put("items", array);
        return json;
    }

    static Playlist fromJson(JSONObject json) throws JSONException {
        JSONArray array = json.getJSONArray("items");
        List<AudioItem> items = new ArrayList<>();
        for (int i = 0; i < array.length(); i++)
            items.add(AudioItem.fromJson(array.getJSONObject(i)));
        Playlist playlist = new Playlist(json.getString("id"), json.optString("name", null), items);
        playlist.folder = json.optString("folder", null);
        playlist.description = json.optString("description", null);
        playlist.author = json.optString("author", null);
        playlist.category = json.optString("category", null);
        playlist.imageUrl = json.optString("imageUrl", null);
        playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.currentIndex = json.getInt("currentIndex");
        JSONArray order = json.optJSONArray("order");
        if (order != null) {
            playlist.order = new int[order.length()];
            for (int i = 0; i < order.length(); i++)
                playlist.order[i] = order.getInt(i);
        }
        return playlist;
    }

    /**
     * Builds a playlist from track arrays. A screen builds one with (Context) from its resource
     * arrays; a playlist manager builds one with (id, name) to expand a playlist, which fetches
     * each playlist-file track over HTTP on the calling thread and puts its tracks in its place.
     */
    public static class PlaylistBuilder {
        /** The playlist's id and asset folder. */
        public String path;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        /** The class of the screen that owns the playlist; it names the playlist unless a name is given. */
        public String ownerClassName;
        public String description;
        public String author;
        public String category;
        public String imageUrl;

        private String name;
        private final List<AudioItem> items = new ArrayList<>();
        private volatile boolean pending = true;
        private volatile boolean running;
        private volatile boolean cancelled;
        private boolean failed;
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.path = id;
            this.name = name;
        }

        public PlaylistBuilder withResources(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
            Resources resources = context.getResources();
            return addTracks(resources.getStringArray(filesRes), resources.getStringArray(titlesRes),
                    resources.getStringArray(descriptionsRes), resources.getStringArray(typesRes));
        }

        /** Adds one track per array entry; a playlist-file entry adds the tracks it lists. */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            pending = false;
            running = true;
            try {
                for (int i = 0; i < files.length && !cancelled; i++) {
                    AudioItem.TrackType type = AudioItem.TrackType.parse(types[i]);
                    if (type.needsExpanding()) {
                        items.addAll(fetchPlaylist(files[i], titles[i], descriptions[i]));
                    } else {
                        items.add(new AudioItem(files[i], titles[i], descriptions[i], type));
                    }
                }
            } catch (IOException e) {
                if (!cancelled) {
                    Log.e(TAG, "Unable to expand the playlist", e);
                    failed = true;
                }
            } finally {
                running = false;
            }
            return this;
        }

        /** The playlist, or null when adding tracks failed or was cancelled. */
        public Playlist build() {
            if (failed || cancelled)
                return null;
            Playlist playlist = new Playlist(path, name != null ? name : ownerClassName, items);
            playlist.description = description;
            playlist.author = author;
            playlist.category = category;
            playlist.imageUrl = imageUrl;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            return playlist;
        }

        public boolean isPending() {
            return pending;
        }

        public boolean isRunning() {
            return running;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        /** Stops adding tracks; may be called from another thread while a fetch is running. */
        public void cancel() {
            cancelled = true;
            HttpURLConnection c = connection;
            if (c != null)
                c.disconnect();
        }

        /**
         * Reads an m3u playlist: each line that is not a comment is a track address (relative to
         * the playlist's), titled by the #EXTINF line before it or else by the entry's title and
         * its number.
         */
        private List<AudioItem> fetchPlaylist(String url, String title, String description) throws IOException {
            List<AudioItem> tracks = new ArrayList<>();
            URL base = new URL(url);
            HttpURLConnection c = (HttpURLConnection) base.openConnection();
            connection = c;
            try {
                if (cancelled)
                    return tracks;
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + c.getResponseCode() + " for " + url);
                BufferedReader reader = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.UTF_8));
                String extinfTitle = null;
                String line;
                while ((line = reader.readLine()) != null && !cancelled) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        extinfTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        String trackTitle = !TextUtils.isEmpty(extinfTitle) ? extinfTitle : title + " " + (tracks.size() + 1);
                        tracks.add(new AudioItem(new URL(base, line).toString(), trackTitle, description, AudioItem.TrackType.WEB));
                        extinfTitle = null;
                    }
                }
            } finally {
                connection = null;
                c.disconnect();
            }
            return tracks;
        }
    }

    /**
     * Saves a playlist as JSON in a file of the app's files dir, with the time it was saved, and
     * reads it back. Reading can be cancelled from another thread by setting state to CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, READING, WRITING, FINISHED, FAILED, CANCELLED }

        public volatile LoaderState state = LoaderState.IDLE;
        /** When the file was saved, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Reads the file; a missing file throws FileNotFoundException, a file that is not a playlist fails. */
        public void open(Context context, String filename) throws IOException {
            state = LoaderState.READING;
            String text;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1 && state != LoaderState.CANCELLED)
                    bytes.write(buffer, 0, count);
                text = bytes.toString("UTF-8");
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
            if (state == LoaderState.CANCELLED)
                return;
            try {
                JSONObject json = new JSONObject(text);
                timestamp = json.getLong("timestamp");
                playlist = Playlist.fromJson(json.getJSONObject("playlist"));
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                Log.e(TAG, "Not a playlist file: " + filename, e);
                finish(LoaderState.FAILED);
            }
        }

        /** The playlist read by open. */
        public Playlist createPlaylist(Context context) {
            return playlist;
        }

        /** Writes the playlist to the file, stamped with the current time. */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.WRITING;
            try (FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = new JSONObject();
                long now = System.currentTimeMillis();
                json.put("timestamp", now);
                json.put("playlist", playlist.toJson());
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                timestamp = now;
                finish(LoaderState.FINISHED);
            } catch (JSONException e) {
                finish(LoaderState.FAILED);
                throw new IOException(e);
            } catch (IOException e) {
                finish(LoaderState.FAILED);
                throw e;
            }
        }

        /** Ends a read or write, unless it was cancelled meanwhile. */
        private void finish(LoaderState end) {
            if (state != LoaderState.CANCELLED)
                state = end;
        }

        public boolean isReading() {
            return state == LoaderState.READING;
        }

        public boolean isWriting() {
            return state == LoaderState.WRITING;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }
    }
}
