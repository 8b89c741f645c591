package com.taltavia;

import android.content.Context;
import android.content.res.Resources;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * A station's list of tracks with its current track and play modes. The activities build it from
 * the station's resource arrays (PlaylistExpander); the playlist managers load it from and save it
 * to the station's JSON file (PlaylistLoader).
 */
public class Playlist {

    public enum RepeatMode {
        OFF,
        ONE_TRACK,
        ALL_TRACKS
    }

    public enum PlaylistOrder {
        SEQUENTIAL,
        SHUFFLE
    }

    public enum PlaylistSource {
        AUTOMATIC
    }

    public enum AdvanceReason {
        MANUAL
    }

    private static final Random RANDOM = new Random();

    /** The owning activity's class name. */
    public String id;
    public String name;
    /** The asset sub-folder of the bundled tracks, or null. */
    public String folder;
    public PlaylistSource source = PlaylistSource.AUTOMATIC;
    public PlaylistOrder order = PlaylistOrder.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
    /** The index of the current track, -1 for none. */
    public int currentTrack = -1;
    /** Where playback of the current track stands, in ms. */
    public int position;
    /** Metadata that the playlist managers carry from a list into its expansion. */
    public String title, description, subtitle, url, trackTypes, category, creator, author, genre,
            info, annotation, location, artwork, image, imageUrl, audioOutputType, defaultType,
            inputEncoding, stationType, fileBase, titleBase, descriptionBase, typeBase,
            folderName, fileName, folderPath, extension;
    public final List<AudioItem> items = new ArrayList<>();

    /**
     * True when the station has track arrays of the same, non-zero length. Such a list comes from
     * the playlist manager; any other is built in place.
     */
    public static boolean isExpandable(Context context, int typesId, int filesId) {
        Resources resources = context.getResources();
        int count = resources.getStringArray(filesId).length;
        return count > 0 && resources.getStringArray(typesId).length == count;
    }

    /** Called before a list sync. The class keeps nothing loaded lazily, so it has nothing to do. */
    public static void ensureLoaded() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** The item at index, or null when the index is out of range. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The uri of the item at index (its cache key), or null. */
    public String getUri(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.uri;
    }

    public int getCurrentIndex() {
        return currentTrack;
    }

    public void setCurrentIndex(int index) {
        currentTrack = index;
    }

    public boolean isCurrentIndex(int index) {
        return isValidIndex(index) && index == currentTrack;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentTrack);
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).matches(item)) {
                return i;
            }
        }
        return -1;
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /** Steps back one track; from the first, to the last only when repeating all tracks. */
    public void previous() {
        if (currentTrack > 0) {
            currentTrack--;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = items.size() - 1;
        }
    }

    /**
     * Steps on one track, or to a random one when shuffling; past the last, back to the first only
     * when repeating all tracks.
     */
    public void advance(AdvanceReason reason) {
        if (order == PlaylistOrder.SHUFFLE && !items.isEmpty()) {
            currentTrack = RANDOM.nextInt(items.size());
        } else if (currentTrack < items.size() - 1) {
            currentTrack++;
        } else if (repeatMode == RepeatMode.ALL_TRACKS) {
            currentTrack = 0;
        }
    }

    /** The same list: the same id. */
    public boolean matches(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    /** The very same list object. */
    public boolean sameAs(Object other) {
        return this == other;
    }

    /** The public fields that hold an object's state: all but the static and final ones. */
    private static List<Field> fields(Class<?> type) {
        List<Field> fields = new ArrayList<>();
        for (Field field : type.getFields()) {
            if ((field.getModifiers() & (Modifier.STATIC | Modifier.FINAL)) == 0) {
                fields.add(field);
            }
        }
        return fields;
    }

    /** Each state field of source as declared by type, enums by name; null ones are left out. */
    private static JSONObject toJson(Class<?> type, Object source) throws JSONException {
        JSONObject json = new JSONObject();
        try {
            for (Field field : fields(type)) {
                Object value = field.get(source);
                json.put(field.getName(), value instanceof Enum ? ((Enum<?>) value).name() : value);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return json;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static <T> T fromJson(JSONObject json, Class<?> type, T target) throws JSONException {
        try {
            for (Field field : fields(type)) {
                if (json.has(field.getName())) {
                    Object value = json.get(field.getName());
                    field.set(target, field.getType().isEnum()
                            ? Enum.valueOf((Class<Enum>) field.getType(), (String) value) : value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return target;
    }

    /**
     * Reads a playlist from, or writes it to, the app's private files as JSON: the playlist's
     * fields, its items, and the time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoaderState {
            PENDING,
            RUNNING,
            DONE,
            FAILED,
            CANCELLED
        }

        /** Set to CANCELLED from another thread to drop the result. */
        public volatile LoaderState state = LoaderState.PENDING;
        /** When the loaded or saved file was written, in ms since the epoch. */
        public long timestamp;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the named file. FileNotFoundException when there is none; IOException when it
         * cannot be read or parsed.
         */
        public void load(Context context, String filename) throws IOException {
            if (state != LoaderState.CANCELLED) {
                state = LoaderState.RUNNING;
            }
            boolean done = false;
            try (InputStream in = context.openFileInput(filename)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
                JSONObject json = new JSONObject(bytes.toString(StandardCharsets.UTF_8.name()));
                Playlist loaded = fromJson(json, Playlist.class, new Playlist());
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) {
                    loaded.items.add(fromJson(items.getJSONObject(i), AudioItem.class,
                            new AudioItem(null, null, null, AudioItem.Kind.FILE)));
                }
                timestamp = json.getLong("timestamp");
                playlist = loaded;
                done = true;
            } catch (JSONException | RuntimeException e) {
                throw new IOException("Unreadable playlist file " + filename, e);
            } finally {
                finish(done);
            }
        }

        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            boolean done = false;
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                JSONObject json = toJson(Playlist.class, playlist);
                JSONArray items = new JSONArray();
                for (AudioItem item : playlist.items) {
                    items.put(toJson(AudioItem.class, item));
                }
                timestamp = System.currentTimeMillis();
                json.put("items", items).put("timestamp", timestamp);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                done = true;
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                finish(done);
            }
        }

        private void finish(boolean done) {
            if (state != LoaderState.CANCELLED) {
                state = done ? LoaderState.DONE : LoaderState.FAILED;
            }
        }

        /** The loaded playlist, or the one given to save. */
        public Playlist getPlaylist(Context context) {
            return playlist;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }

    /**
     * Builds a playlist: its fields as set on the expander, and one item for each entry of the
     * four parallel track arrays.
     */
    public static class PlaylistExpander extends Playlist {

        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        public PlaylistExpander(Context context) {
        }

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Reads the station's four track arrays and expands them. */
        public PlaylistExpander withResources(Context context, int filesId, int titlesId,
                int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            return expand(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /** Adds one item for index i of the four arrays; stops when cancelled. */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                String[] types) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                items.add(new AudioItem(files[i], titles[i], descriptions[i],
                        AudioItem.Kind.parse(types[i])));
            }
            return this;
        }

        /** A new playlist with the expander's fields and items. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            try {
                for (Field field : fields(Playlist.class)) {
                    field.set(playlist, field.get(this));
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
            playlist.items.addAll(items);
            if (!isCancelled()) {
                state = PlaylistLoader.LoaderState.DONE;
            }
            return playlist;
        }

        public void cancel() {
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }
}
