/*
 * Holds one screen's tracks with their repeat and shuffle settings, a current index and a separate
 * play order that next and previous walk through. PlaylistBuilder fills a playlist from parallel
 * resource arrays, expanding m3u entries read from an http(s) URL or an asset, and build copies
 * its items into a new Playlist, shuffling the order if asked. PlaylistLoader saves a playlist as
 * versioned JSON through a temporary file and a rename, and load parses it back, checking that the
 * saved order is a permutation of the items. Both helpers keep a volatile state that can become
 * CANCELLED while work runs.
 */
package com.bramerio.terpopuler.offline.terbaru;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one screen. Items keep their display order; shuffling changes only the play
 * order that next() and previous() follow, so an index always names the same row.
 */
public class Playlist {

    public enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    public enum ShuffleMode {SEQUENTIAL, SHUFFLE}

    public enum PlaylistLoadMode {AUTOMATIC}

    public enum PlaylistTrigger {MANUAL, TRACK_END}

    /**
     * One generator shared by all playlists; only shuffle draws from it.
     */
    private static final Random random = new Random();

    /** The owning activity's class name. */
    String id = "";
    /** "<Activity>/playlist_<n>". */
    String name = "";
    /** The asset sub-folder; "" is the assets root. */
    String folder = "";
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
    /** Written by AudioService, drawn by the adapter; not saved. */
    AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    String description = "";
    String artwork = "";
    String genre = "";
    String options = "";

    /**
     * Never resized after construction, and order has the same length; next, previous and
     * fromJson's check rely on that.
     */
    private final List<AudioItem> items;
    /** The play order as display indices; followed only while shuffleMode is SHUFFLE. */
    private final int[] order;
    /**
     * -1 means no current item; setCurrentIndex turns any out-of-range value into -1.
     */
    private int currentIndex = -1;

    private Playlist(List<AudioItem> items) {
        this.items = items;
        order = new int[items.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    int getCurrentIndex() {
        return currentIndex;
    }

    void setCurrentIndex(int index) {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    /**
     * Without the -1 guard, asking about -1 while nothing is selected would answer true.
     */
    boolean isCurrentIndex(int index) {
        return index != -1 && index == currentIndex;
    }

    /**
     * Maps a step in play order to a display index; in SEQUENTIAL mode they are the same number.
     */
    private int playIndexAt(int position) {
        return shuffleMode == ShuffleMode.SHUFFLE ? order[position] : position;
    }

    /**
     * The inverse of playIndexAt, by a linear scan of order; a valid index is always found because
     * order is a permutation of the display indices.
     */
    private int playPositionOf(int index) {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return index;
        }
        for (int position = 0; position < order.length; position++) {
            if (order[position] == index) {
                return position;
            }
        }
        return -1;
    }

    /** Steps back in play order; wraps only under ALL_TRACKS. */
    void previous() {
        if (items.isEmpty()) {
            return;
        }
        // With no current item the first play position is taken; from play position 0 the step
        // gives -1, which wraps to the last position only under ALL_TRACKS.
        int position = currentIndex == -1 ? 0 : playPositionOf(currentIndex) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return;
            }
            position = items.size() - 1;
        }
        currentIndex = playIndexAt(position);
    }

    /**
     * Steps forward in play order. A track end repeats under ONE_TRACK; a manual step ignores it.
     * Both wrap only under ALL_TRACKS, and return false at the end of the list otherwise.
     */
    boolean next(PlaylistTrigger trigger) {
        if (items.isEmpty()) {
            return false;
        }
        // Under ONE_TRACK a finished track leaves currentIndex unchanged, so the same item plays
        // again.
        if (currentIndex != -1 && trigger == PlaylistTrigger.TRACK_END && repeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        // With 3 items in SEQUENTIAL mode and current 2, position becomes 3, equal to size: false
        // under OFF or ONE_TRACK, back to position 0 under ALL_TRACKS.
        int position = currentIndex == -1 ? 0 : playPositionOf(currentIndex) + 1;
        if (position == items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = playIndexAt(position);
        return true;
    }

    /** Makes a new random play order; the items keep their places. */
    void shuffle() {
        // A Fisher–Yates pass over the play order: each step swaps position i with a random j from
        // 0 to i, so order stays a permutation.
        for (int i = order.length - 1; i > 0; i--) {
            int j = random.nextInt(i + 1);
            int swap = order[i];
            order[i] = order[j];
            order[j] = swap;
        }
    }

    /**
     * Matches by isSameAs rather than by reference; the first match wins.
     */
    int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isSameAs(item)) {
                return i;
            }
        }
        return -1;
    }

    int indexOfUri(String uri) {
        // A null uri matches nothing and gives -1; otherwise the first item with an equal uri
        // wins.
        for (int i = 0; uri != null && i < items.size(); i++) {
            if (uri.equals(items.get(i).uri)) {
                return i;
            }
        }
        return -1;
    }

    /** The item's cache key. */
    String getItemKey(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /** By identity, not by reference, so a reloaded copy matches the service's instance. */
    boolean isSamePlaylist(Playlist other) {
        // TextUtils.equals treats two nulls as equal.
        return other != null && TextUtils.equals(id, other.id) && TextUtils.equals(name, other.name);
    }

    /**
     * Compares items pairwise in display order and ignores name, modes and play order, so the same
     * tracks under two different shuffles count as equal.
     */
    boolean contentEquals(Object other) {
        if (!(other instanceof Playlist) || ((Playlist) other).size() != size()) {
            return false;
        }
        for (int i = 0; i < items.size(); i++) {
            if (!items.get(i).isSameAs(((Playlist) other).items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * Compares tracks position by position in play order, using order even while shuffleMode is
     * SEQUENTIAL.
     */
    boolean sharesShuffleOrder(Playlist other) {
        if (this == other) {
            return true;
        }
        if (other == null || other.size() != size()) {
            return false;
        }
        for (int position = 0; position < order.length; position++) {
            if (!items.get(order[position]).isSameAs(other.items.get(other.order[position]))) {
                return false;
            }
        }
        return true;
    }

    /** Whether the track types name a list to expand. The types alone decide it. */
    static boolean isExpandable(Context context, int typesResId, int filesResId) {
        // Stops at the first expandable type; an empty array gives false.
        for (String type : context.getResources().getStringArray(typesResId)) {
            if (AudioItem.Source.parse(type).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    static void sync() {
    }

    /**
     * Makes playlists: the activities' from their resource arrays, the managers' by expanding m3u
     * entries. cancel() comes from the main thread while the worker adds tracks.
     */
    public static class PlaylistBuilder {
        /**
         * PENDING until addTracks starts, RUNNING while adding, DONE after build; cancel can set
         * CANCELLED from any of them.
         */
        private enum BuilderState {PENDING, RUNNING, DONE, CANCELLED}

        private static final int TIMEOUT_MS = 30000;

        String id = "";
        String name = "";
        String folder = "";
        PlaylistLoadMode loadMode = PlaylistLoadMode.AUTOMATIC;
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        RepeatMode repeatMode = RepeatMode.OFF;
        String description = "";
        String artwork = "";
        String genre = "";
        String options = "";

        /** Null for the managers' builders, which read assets through the application. */
        private final Context context;
        private final List<AudioItem> items = new ArrayList<>();
        private boolean tracksAdded;
        /**
         * Volatile so the worker's loop sees a cancel from the main thread without taking the
         * lock.
         */
        private volatile BuilderState state = BuilderState.PENDING;

        /**
         * Keeps the application context rather than the one passed in, so no activity is held by
         * the builder.
         */
        PlaylistBuilder(Context context) {
            this.context = context.getApplicationContext();
        }

        /**
         * Without a context, readM3u reads assets through the application found by reflection.
         */
        PlaylistBuilder(String id, String name) {
            this.context = null;
            this.id = id;
            this.name = name;
        }

        synchronized void cancel() {
            state = BuilderState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuilderState.CANCELLED;
        }

        boolean isRunning() {
            return state == BuilderState.RUNNING;
        }

        boolean isPending() {
            return state == BuilderState.PENDING;
        }

        /**
         * Assets are read through the context passed here, not the stored one; the four arrays are
         * matched by position.
         */
        PlaylistBuilder fromResources(Context context, int filesResId, int titlesResId, int descriptionsResId,
                                      int typesResId) {
            Resources res = context.getResources();
            return addTracks(context, res.getStringArray(filesResId), res.getStringArray(titlesResId),
                    res.getStringArray(descriptionsResId), res.getStringArray(typesResId));
        }

        PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return addTracks(context, files, titles, descriptions, types);
        }

        /** One item per entry, except that each m3u entry becomes the items it lists. */
        private PlaylistBuilder addTracks(Context context, String[] files, String[] titles, String[] descriptions,
                                          String[] types) {
            // The lock makes the PENDING to RUNNING step atomic against cancel, so RUNNING never
            // overwrites a CANCELLED.
            synchronized (this) {
                if (state == BuilderState.PENDING) {
                    state = BuilderState.RUNNING;
                }
            }
            // Set even when no entry follows, so a build with no items then returns null instead
            // of a bare list.
            tracksAdded = true;
            // The cancel check runs before each entry, so a cancel takes effect between entries,
            // not inside an m3u read.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                // Shorter arrays are tolerated: with 3 files and 2 types, the third type is parsed
                // from null, and a missing title or description becomes "".
                AudioItem.Source source = AudioItem.Source.parse(i < types.length ? types[i] : null);
                if (source.isExpandable()) {
                    try {
                        items.addAll(readM3u(context, files[i]));
                    } catch (IOException e) {
                        // An unreadable list adds nothing; build() refuses a result with no items.
                        e.printStackTrace();
                    }
                } else {
                    AudioItem item = new AudioItem(files[i], source);
                    item.title = i < titles.length ? titles[i] : "";
                    item.description = i < descriptions.length ? descriptions[i] : "";
                    items.add(item);
                }
            }
            return this;
        }

        /**
         * Null when cancelled, or when tracks were added but none resulted. A builder given no
         * tracks makes the bare list that the activities hand to their managers to expand.
         */
        Playlist build() {
            // Cancel and the DONE step share the lock, so a cancel that lands first makes build
            // return null and one that lands later no longer changes the result.
            synchronized (this) {
                if (state == BuilderState.CANCELLED) {
                    return null;
                }
                state = BuilderState.DONE;
            }
            if (tracksAdded && items.isEmpty()) {
                return null;
            }
            // The list is copied, so later addTracks calls on this builder leave the built
            // playlist as it is.
            Playlist playlist = new Playlist(new ArrayList<>(items));
            playlist.id = id;
            playlist.name = name;
            playlist.folder = folder;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.description = description;
            playlist.artwork = artwork;
            playlist.genre = genre;
            playlist.options = options;
            // Shuffled once here; otherwise the identity order set by the constructor stays.
            if (shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
            return playlist;
        }

        /**
         * Reads an m3u list from an http(s) URL or an asset. Entries are remote files, or live
         * streams when their #EXTINF duration is -1, and are titled by their #EXTINF title.
         */
        private List<AudioItem> readM3u(Context context, String location) throws IOException {
            InputStream in;
            String lower = location.toLowerCase(Locale.US);
            if (lower.startsWith("http://") || lower.startsWith("https://")) {
                HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                // Any status outside 200–299 fails; the integer division maps 206 to 2 and 404 to
                // 4, for example.
                if (connection.getResponseCode() / 100 != 2) {
                    throw new IOException("HTTP " + connection.getResponseCode() + ": " + location);
                }
                in = connection.getInputStream();
            } else {
                // Asset names are relative to folder when it is set: "a.m3u" in folder "radio"
                // opens "radio/a.m3u".
                Context assetContext = context != null ? context : currentApplication();
                in = assetContext.getAssets().open(TextUtils.isEmpty(folder) ? location : folder + "/" + location);
            }
            List<AudioItem> entries = new ArrayList<>();
            // The list is decoded as UTF-8 whatever its source declares.
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            try {
                String title = "";
                boolean live = false;
                String line;
                while ((line = reader.readLine()) != null) {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:")) {
                        int comma = line.indexOf(',');
                        // The text between "#EXTINF:" (8 characters) and the first comma is the
                        // duration: "#EXTINF:-1 tvg-id=x,Radio" gives "-1 tvg-id=x", whose first
                        // word "-1" marks a live stream, and the title "Radio".
                        String duration = (comma < 0 ? line.substring(8) : line.substring(8, comma)).trim();
                        live = "-1".equals(duration.split("\\s+")[0]);
                        title = comma < 0 ? "" : line.substring(comma + 1).trim();
                    } else if (line.length() > 0 && !line.startsWith("#")) {
                        // The entry takes the last #EXTINF title and live flag, which are then
                        // reset, so an entry without its own #EXTINF is an untitled remote file.
                        AudioItem item = new AudioItem(line, live ? AudioItem.Source.LIVE : AudioItem.Source.REMOTE);
                        item.title = title;
                        entries.add(item);
                        title = "";
                        live = false;
                    }
                }
            } finally {
                reader.close();
            }
            return entries;
        }

        /** The managers make their builders without a Context; the application reads the assets. */
        private static Context currentApplication() throws IOException {
            try {
                // Any reflection failure becomes an IOException, which addTracks then handles like
                // an unreadable list.
                return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            } catch (Exception e) {
                throw new IOException("No application to read assets from", e);
            }
        }
    }

    /**
     * Reads and saves the playlist file, the JSON object that toJson writes. The managers
     * cancel it by writing CANCELLED into state.
     */
    public static class PlaylistLoader {
        public enum LoaderState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        private static final int VERSION = 1;

        /**
         * Volatile so a CANCELLED written by another thread is seen by load's checks.
         */
        volatile LoaderState state = LoaderState.PENDING;
        /** Epoch ms of the last save, set by load. */
        long timestamp;
        private Playlist playlist;

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isPending() {
            return state == LoaderState.PENDING;
        }

        boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        /**
         * A missing file throws FileNotFoundException and bad data an IOException, both after
         * FAILED is set. A cancelled load returns without a playlist and without throwing.
         */
        void load(Context context, String filename) throws IOException {
            // Checked before and after the file read, so a cancel during the read drops the text;
            // a cancel after parsing leaves playlist set, but the state stays CANCELLED because
            // DONE is written only from RUNNING.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            String text;
            try {
                text = readFully(context.openFileInput(filename));
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(text);
                // A file without savedAt falls back to the file's modification time.
                timestamp = json.has("savedAt") ? json.getLong("savedAt") : context.getFileStreamPath(filename).lastModified();
                playlist = fromJson(json);
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException("Bad playlist file " + filename, e);
            }
            if (state == LoaderState.RUNNING) {
                state = LoaderState.DONE;
            }
        }

        /**
         * Throws when no playlist came from the constructor or from load.
         */
        Playlist readPlaylist(Context context) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist has been loaded");
            }
            return playlist;
        }

        /**
         * Writes a temporary file and renames it over the old one, so a reader never sees half a
         * file. A cancel does not stop a save.
         */
        void save(Context context, String filename) throws IOException {
            if (playlist == null) {
                throw new IOException("No playlist to save");
            }
            // Written even over CANCELLED, so a cancel does not stop a save and is replaced by
            // DONE or FAILED.
            state = LoaderState.RUNNING;
            long savedAt = System.currentTimeMillis();
            File file = context.getFileStreamPath(filename);
            File temp = new File(file.getPath() + ".tmp");
            try {
                byte[] data = toJson(playlist, savedAt).toString().getBytes("UTF-8");
                FileOutputStream out = new FileOutputStream(temp);
                try {
                    out.write(data);
                    // sync puts the bytes on storage before the rename shows them under the real
                    // name.
                    out.getFD().sync();
                } finally {
                    out.close();
                }
                if (!temp.renameTo(file)) {
                    throw new IOException("Unable to replace " + file);
                }
            } catch (IOException | JSONException e) {
                // The temporary file is removed on any failure, so a later save starts fresh.
                temp.delete();
                state = LoaderState.FAILED;
                throw e instanceof IOException ? (IOException) e : new IOException("Unable to write " + file, e);
            }
            // The field and the file's savedAt hold the same value.
            timestamp = savedAt;
            state = LoaderState.DONE;
        }

        static String readFully(InputStream in) throws IOException {
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
                // Decodes the whole buffer at once, so a multi-byte UTF-8 character split across
                // two reads stays intact.
                return out.toString("UTF-8");
            } finally {
                in.close();
            }
        }

        private static JSONObject toJson(Playlist playlist, long savedAt) throws JSONException {
            JSONObject json = new JSONObject();
            json.put("version", VERSION);
            json.put("savedAt", savedAt);
            json.put("id", playlist.id);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("loadMode", playlist.loadMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            // currentIndex and the raw order are saved whatever the shuffle mode, and fromJson
            // restores them as they are.
            json.put("currentIndex", playlist.currentIndex);
            JSONArray order = new JSONArray();
            for (int index : playlist.order) {
                order.put(index);
            }
            json.put("order", order);
            json.put("description", playlist.description);
            json.put("artwork", playlist.artwork);
            json.put("genre", playlist.genre);
            json.put("options", playlist.options);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.items) {
                JSONObject entry = new JSONObject();
                entry.put("uri", item.uri);
                // Stored as its token, which Source.parse reads back in fromJson.
                entry.put("source", item.source.token());
                entry.put("title", item.title);
                entry.put("description", item.description);
                entry.put("album", item.album);
                entry.put("artist", item.artist);
                entry.put("year", item.year);
                items.put(entry);
            }
            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            // Any other version is refused, and a missing version throws as well.
            if (json.getInt("version") != VERSION) {
                throw new JSONException("Unknown version " + json.get("version"));
            }
            JSONArray entries = json.getJSONArray("items");
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                AudioItem.Source source = AudioItem.Source.parse(entry.getString("source"));
                // Saved items must already be expanded; an m3u source in the file fails the whole
                // load.
                if (source.isExpandable()) {
                    throw new JSONException("An item cannot be a playlist");
                }
                AudioItem item = new AudioItem(entry.getString("uri"), source);
                item.title = entry.optString("title", "");
                item.description = entry.optString("description", "");
                item.album = entry.optString("album", "");
                item.artist = entry.optString("artist", "");
                item.year = entry.optString("year", "");
                items.add(item);
            }
            Playlist playlist = new Playlist(items);
            playlist.id = json.optString("id", "");
            playlist.name = json.optString("name", "");
            playlist.folder = json.optString("folder", "");
            // The three modes are required and must be exact enum names such as "SHUFFLE";
            // anything else throws, and load reports it as a bad file.
            playlist.loadMode = PlaylistLoadMode.valueOf(json.getString("loadMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            playlist.description = json.optString("description", "");
            playlist.artwork = json.optString("artwork", "");
            playlist.genre = json.optString("genre", "");
            playlist.options = json.optString("options", "");
            JSONArray order = json.getJSONArray("order");
            // order must be a permutation of 0 to size-1: with 3 items, [2,0,1] passes, while
            // [0,0,1], [0,3,1] or a 2-element array throw.
            boolean[] seen = new boolean[items.size()];
            if (order.length() != items.size()) {
                throw new JSONException("The play order does not match the items");
            }
            for (int position = 0; position < order.length(); position++) {
                int index = order.getInt(position);
                if (index < 0 || index >= seen.length || seen[index]) {
                    throw new JSONException("The play order does not match the items");
                }
                seen[index] = true;
                playlist.order[position] = index;
            }
            // Goes through setCurrentIndex, so a saved index beyond the items becomes -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
