package com.mivorio.dev686881.app882918;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The tracks of a screen, with the current track, the play order and the repeat mode. Items keep
 * their list index; shuffling changes only the order that next() and previous() follow.
 */
public class Playlist {
    public enum PlaylistMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** Where the list comes from: AUTOMATIC, built by the app from its resources. */
    public enum PlaylistSource { AUTOMATIC }

    /** MANUAL: the user asked for the next track; AUTOMATIC: the playing track ended. */
    public enum AdvanceType { MANUAL, AUTOMATIC }

    /** The playlist's identity: the class name of the screen that owns it. */
    public String id;
    public String title;
    /** The asset folder that asset items are relative to; null or "" for none. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** What AudioService is doing with this list; the service keeps it up to date. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    public String description;
    public String author;
    public String imageUrl;
    public String options;

    private final List<AudioItem> items;
    /** The play order under SHUFFLE: list indices. */
    private int[] order;
    private int currentIndex = -1;

    Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The item's uri, which is also its key in the audio cache. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        if (index == -1 || isValidIndex(index))
            currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    public boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).isSameAs(item))
                return i;
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++)
            if (TextUtils.equals(items.get(i).uri, uri))
                return i;
        return -1;
    }

    /** Moves to the next track in play order; false when there is none to move to. */
    public boolean next(AdvanceType type) {
        if (currentIndex != -1 && repeatMode == RepeatMode.ONE_TRACK && type == AdvanceType.AUTOMATIC)
            return true;
        return step(1);
    }

    public boolean previous() {
        return step(-1);
    }

    private boolean step(int delta) {
        int n = items.size();
        if (n == 0)
            return false;
        int position = 0;
        if (currentIndex != -1) {
            position = playlistMode == PlaylistMode.SHUFFLE ? positionOf(currentIndex) + delta : currentIndex + delta;
            if (position < 0 || position >= n) {
                if (repeatMode == RepeatMode.OFF)
                    return false;
                position = (position + n) % n;
            }
        }
        currentIndex = playlistMode == PlaylistMode.SHUFFLE ? order[position] : position;
        return true;
    }

    private int positionOf(int index) {
        for (int i = 0; i < order.length; i++)
            if (order[i] == index)
                return i;
        return 0;
    }

    /** A new random play order that starts with the current track. */
    public void shuffle() {
        List<Integer> shuffled = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
            if (i != currentIndex)
                shuffled.add(i);
        Collections.shuffle(shuffled);
        if (currentIndex != -1)
            shuffled.add(0, currentIndex);
        for (int i = 0; i < order.length; i++)
            order[i] = shuffled.get(i);
    }

    public boolean hasSameOrder(Playlist other) {
        return other != null && Arrays.equals(order, other.order);
    }

    /** The same playlist, by id, whatever copy holds it. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** This very list, or a copy of the same playlist with the same tracks in the same order. */
    public boolean isEqualTo(Object other) {
        if (other == this)
            return true;
        if (!(other instanceof Playlist) || !matches((Playlist) other) || ((Playlist) other).size() != size())
            return false;
        for (int i = 0; i < items.size(); i++)
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i)))
                return false;
        return true;
    }

    /** Playlists share no state, so there is nothing to bring in line before lists are compared. */
    public static void sync() {
    }

    /** Whether the arrays hold an expandable entry, so the list is built by the PlaylistManager. */
    public static boolean isExpandable(Context context, int typesArrayRes, int filesArrayRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesArrayRes);
        String[] files = res.getStringArray(filesArrayRes);
        for (int i = 0; i < types.length && i < files.length; i++)
            if (TrackType.PLAYLIST.name().equals(types[i]) && files[i].length() > 0)
                return true;
        return false;
    }

    /** Builds a playlist straight from a screen's four resource arrays, one item an entry. */
    public static class Builder {
        public String path;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context) {
        }

        public Builder addTracks(Context context, int filesArrayRes, int titlesArrayRes, int descriptionsArrayRes,
                int trackTypesArrayRes) {
            Resources res = context.getResources();
            String[] files = res.getStringArray(filesArrayRes);
            String[] titles = res.getStringArray(titlesArrayRes);
            String[] descriptions = res.getStringArray(descriptionsArrayRes);
            String[] types = res.getStringArray(trackTypesArrayRes);
            for (int i = 0; i < files.length; i++)
                items.add(new AudioItem(files[i], titles[i], descriptions[i], TrackType.valueOf(types[i])));
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.folder = path;
            playlist.source = source;
            playlist.playlistMode = playlistMode;
            playlist.repeatMode = repeatMode;
            if (playlistMode == PlaylistMode.SHUFFLE)
                playlist.shuffle();
            return playlist;
        }
    }

    /**
     * Saves a playlist as JSON in the app's private files, with the time of the save, and loads
     * it back.
     */
    public static class PlaylistStore {
        public enum StoreMode { IDLE, LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /** Set to CANCELLED by a manager's main thread while a load runs. */
        public volatile StoreMode state = StoreMode.IDLE;
        /** When the file was saved, in wall-clock milliseconds. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isLoading() {
            return state == StoreMode.LOADING;
        }

        public boolean isSaving() {
            return state == StoreMode.SAVING;
        }

        public boolean isCancelled() {
            return state == StoreMode.CANCELLED;
        }

        public boolean isFailed() {
            return state == StoreMode.FAILED;
        }

        private void setState(StoreMode next) {
            if (state != StoreMode.CANCELLED)
                state = next;
        }

        /** Reads the file; FileNotFoundException when there is none. */
        public void load(Context context, String fileName) throws IOException {
            setState(StoreMode.LOADING);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(fileName);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; )
                        bytes.write(buffer, 0, n);
                } finally {
                    in.close();
                }
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                JSONArray tracks = json.getJSONArray("tracks");
                List<AudioItem> items = new ArrayList<>();
                for (int i = 0; i < tracks.length(); i++) {
                    JSONObject track = tracks.getJSONObject(i);
                    AudioItem item = new AudioItem(string(track, "uri"), string(track, "title"),
                            string(track, "description"), TrackType.valueOf(track.getString("trackType")));
                    item.artist = string(track, "artist");
                    item.album = string(track, "album");
                    item.year = string(track, "year");
                    items.add(item);
                }
                Playlist loaded = new Playlist(items);
                loaded.id = string(json, "id");
                loaded.title = string(json, "title");
                loaded.folder = string(json, "folder");
                loaded.source = PlaylistSource.valueOf(json.getString("source"));
                loaded.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
                loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                loaded.description = string(json, "description");
                loaded.author = string(json, "author");
                loaded.imageUrl = string(json, "imageUrl");
                loaded.options = string(json, "options");
                JSONArray order = json.getJSONArray("order");
                for (int i = 0; i < loaded.order.length; i++)
                    loaded.order[i] = order.getInt(i);
                loaded.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                setState(StoreMode.LOADED);
            } catch (IOException | JSONException | IllegalArgumentException e) {
                setState(StoreMode.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
            }
        }

        /** The loaded playlist; null when nothing was loaded or the load was cancelled. */
        public Playlist toPlaylist(Context context) {
            return isCancelled() ? null : playlist;
        }

        public void save(Context context, String fileName) throws IOException {
            setState(StoreMode.SAVING);
            try {
                long now = System.currentTimeMillis();
                JSONArray tracks = new JSONArray();
                for (AudioItem item : playlist.items)
                    tracks.put(new JSONObject().put("uri", item.uri).put("title", item.title)
                            .put("description", item.description).put("trackType", item.trackType.name())
                            .put("artist", item.artist).put("album", item.album).put("year", item.year));
                JSONArray order = new JSONArray();
                for (int index : playlist.order)
                    order.put(index);
                JSONObject json = new JSONObject().put("timestamp", now).put("id", playlist.id)
                        .put("title", playlist.title).put("folder", playlist.folder)
                        .put("source", playlist.source.name()).put("playlistMode", playlist.playlistMode.name())
                        .put("repeatMode", playlist.repeatMode.name()).put("description", playlist.description)
                        .put("author", playlist.author).put("imageUrl", playlist.imageUrl)
                        .put("options", playlist.options).put("order", order)
                        .put("currentIndex", playlist.currentIndex).put("tracks", tracks);
                OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE);
                try {
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                timestamp = now;
                setState(StoreMode.SAVED);
            } catch (IOException | JSONException e) {
                setState(StoreMode.FAILED);
                throw e instanceof IOException ? (IOException) e : new IOException(e.toString());
            }
        }

        private static String string(JSONObject json, String name) {
            return json.isNull(name) ? null : json.optString(name);
        }
    }

    /**
     * Builds a playlist from the four arrays on a PlaylistManager's worker thread, expanding its
     * expandable entries. An expandable entry is one of type PLAYLIST: its file is the URL of an
     * M3U playlist (remote, so its tracks can change; hence the manager saves the result, loads it
     * again for a day and re-expands it on refresh). Expanding reads that list and puts its tracks,
     * named by their #EXTINF titles or else by the entry's title, in place of the entry; an #EXTINF
     * length below 0 marks a live stream. Other entries become one item each.
     */
    public static class PlaylistExpander {
        public String description;
        public String author;
        public String imageUrl;
        public String options;
        public String folder;
        private final String id;
        private final String title;
        private final List<String[]> entries = new ArrayList<>();
        private volatile boolean started;
        private volatile boolean running;
        private volatile boolean cancelled;

        public PlaylistExpander(String id, String title) {
            this.id = id;
            this.title = title;
        }

        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            for (int i = 0; i < files.length; i++)
                entries.add(new String[] { files[i], titles[i], descriptions[i], trackTypes[i] });
            return this;
        }

        /** The expanded playlist; null when cancelled or when a list can't be read. */
        public Playlist build() {
            started = true;
            running = true;
            try {
                List<AudioItem> items = new ArrayList<>();
                for (String[] entry : entries) {
                    if (cancelled)
                        return null;
                    TrackType type = TrackType.valueOf(entry[3]);
                    if (type == TrackType.PLAYLIST)
                        expand(entry, items);
                    else
                        items.add(new AudioItem(entry[0], entry[1], entry[2], type));
                }
                Playlist playlist = new Playlist(items);
                playlist.id = id;
                playlist.title = title;
                playlist.description = description;
                playlist.author = author;
                playlist.imageUrl = imageUrl;
                playlist.options = options;
                playlist.folder = folder;
                return cancelled ? null : playlist;
            } catch (IOException e) {
                return null;
            } finally {
                running = false;
            }
        }

        private void expand(String[] entry, List<AudioItem> items) throws IOException {
            URL list = new URL(entry[0]);
            BufferedReader in = new BufferedReader(new InputStreamReader(list.openStream(), "UTF-8"));
            try {
                String name = null;
                boolean stream = false;
                for (String line; !cancelled && (line = in.readLine()) != null; ) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        stream = line.substring(8, comma < 0 ? line.length() : comma).trim().startsWith("-");
                        name = comma < 0 ? null : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        items.add(new AudioItem(new URL(list, line).toString(), TextUtils.isEmpty(name) ? entry[1] : name,
                                entry[2], stream ? TrackType.STREAM : TrackType.AUDIO));
                        name = null;
                        stream = false;
                    }
                }
            } finally {
                in.close();
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** Not built yet. */
        public boolean isPending() {
            return !started && !cancelled;
        }
    }
}
