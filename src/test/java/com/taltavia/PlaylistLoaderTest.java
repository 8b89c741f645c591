/*
 * Checks that a playlist built with PlaylistExpander comes back whole after PlaylistLoader saves
 * it and a fresh loader reads it, down to order, repeat mode, current index and the fields of each
 * item. It also checks that load throws FileNotFoundException for a missing file and a plain
 * IOException for a file cut off mid-JSON, and marks the loader as failed in both cases. Files are
 * read and written by name in the private files directory of the Robolectric application.
 */
package com.taltavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class PlaylistLoaderTest {

    /**
     * The application context whose files directory both save and load use, so a file written by
     * one loader is visible to the other within the same test.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void savedPlaylistLoadsBackWhole() throws IOException {
        // expand takes four parallel arrays of files, titles, descriptions and types, one entry
        // per index. Here index 0 is a "live" entry and index 1 an "asset" entry, which the
        // assertions read back as a live kind and an asset item.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Radio265882", "list");
        expander.expand(new String[] {"http://localhost:8765/live", "jingle.wav"},
                new String[] {"Live", "Jingle"}, new String[] {"The stream", "The jingle"},
                new String[] {"live", "asset"});
        expander.folder = "radio";
        expander.creator = "Taltavia";
        expander.order = Playlist.PlaylistOrder.SHUFFLE;
        expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // Index 1 is the jingle, and the loaded list must report it as getCurrentIndex.
        expander.currentTrack = 1;
        expander.items.get(1).artist = "Band";
        Playlist.PlaylistLoader saver = new Playlist.PlaylistLoader(expander.build());
        // Taken before save, so the timestamp that save stores and the loader reads back can be
        // checked as no older than this moment.
        long before = System.currentTimeMillis();
        saver.save(context, "round_trip.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "round_trip.json");
        Playlist loaded = loader.getPlaylist(context);

        assertEquals(saver.timestamp, loader.timestamp);
        assertTrue(loader.timestamp >= before);
        assertEquals("Radio265882", loaded.id);
        assertEquals("list", loaded.name);
        assertEquals("radio", loaded.folder);
        assertEquals("Taltavia", loaded.creator);
        assertEquals(Playlist.PlaylistOrder.SHUFFLE, loaded.order);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(2, loaded.size());
        AudioItem live = loaded.getItem(0);
        AudioItem jingle = loaded.getItem(1);
        assertEquals("http://localhost:8765/live", live.uri);
        assertEquals("Live", live.title);
        assertEquals("The stream", live.description);
        assertTrue(live.type.isLive());
        assertEquals("jingle.wav", jingle.uri);
        assertEquals("Band", jingle.artist);
        assertTrue(jingle.isAsset());
    }

    @Test
    public void missingFileIsNotFoundAndBrokenFileUnreadable() throws IOException {
        Playlist.PlaylistLoader missing = new Playlist.PlaylistLoader();
        try {
            missing.load(context, "missing.json");
            fail();
        } catch (FileNotFoundException expected) {
            assertTrue(missing.hasFailed());
        }

        // Writes a JSON object that stops inside its items array. The file exists but cannot be
        // parsed, which is the case that must not come out as FileNotFoundException.
        try (FileOutputStream out = context.openFileOutput("broken.json", Context.MODE_PRIVATE)) {
            out.write("{\"id\": \"Radio265882\", \"items\": [".getBytes("UTF-8"));
        }
        Playlist.PlaylistLoader broken = new Playlist.PlaylistLoader();
        try {
            broken.load(context, "broken.json");
            fail();
        } catch (FileNotFoundException e) {
            fail();
        } catch (IOException expected) {
            assertTrue(broken.hasFailed());
        }
    }
}
