/*
 * Tests drive the app's background lookups against local HTTP servers and Robolectric's metadata
 * shadow. lookUp runs one CoverLoadTask to completion, then idles the main looper so the
 * listener's calls are recorded in order. The first test checks the parsed station status values
 * and the offline status, using StationServer. The second uses a bare HttpServer whose reply is
 * changed between lookups to check the error codes. The third registers tags per data source and
 * checks what MetadataTask and AssetTrackInfoTask deliver.
 */
package com.taltavia;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.taltavia.stubs.StationServer;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {

    /** What the listener got, in order: the metadata, or the url and code of an error. */
    private static List<Object> lookUp(String url) throws Exception {
        List<Object> calls = new ArrayList<>();
        new CoverLoadTask(new CoverLoadTask.DownloadListener() {
            @Override
            public void onMetadataLoaded(TrackMetadata metadata) {
                calls.add(metadata);
            }

            @Override
            public void onError(String failedUrl, int code) {
                calls.add(failedUrl);
                calls.add(code);
            }
        }).execute(url).get();
        // get() only waits for the task's own work; idling runs what it posted to the main looper,
        // so without this the list could come back empty.
        shadowOf(Looper.getMainLooper()).idle();
        return calls;
    }

    @Test
    public void coverLoadTaskReadsTheStationStatus() throws Exception {
        StationServer station = new StationServer(0);
        try {
            String live = "http://localhost:" + station.port() + "/live";
            // Opening /live and reading one byte makes sure the station has counted this listener,
            // one address, before the lookup, so current, unique and peak listeners each read 1.
            try (InputStream listener = new URL(live).openStream()) {
                listener.read();
                List<Object> calls = lookUp(live);
                assertEquals(1, calls.size());
                TrackMetadata metadata = (TrackMetadata) calls.get(0);
                assertEquals(1, metadata.online);
                assertEquals(1, metadata.currentListeners);
                assertEquals(1, metadata.uniqueListeners);
                assertEquals(1, metadata.peakListeners);
                // 32 is the station's listener limit and 128 its bitrate, 8000 samples a second
                // times 16 bits, divided by 1000.
                assertEquals(32, metadata.maxListeners);
                assertEquals(128, metadata.bitrate);
                assertEquals("Taltavia Live, test tone 440 Hz", metadata.getSongTitle());
            }
            // Offline, the station's status page reports status 0 instead of 1.
            station.setOnline(false);
            assertEquals(0, ((TrackMetadata) lookUp(live).get(0)).online);
        } finally {
            station.stop();
        }
    }

    @Test
    public void failedLookupsReportTheStreamUrlThenDeliverEmpty() throws Exception {
        // Slot 0 holds the status code as text and slot 1 the body; the handler reads both on
        // every request, so the test can change the reply between lookups.
        String[] answer = new String[2];
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = answer[1].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(Integer.parseInt(answer[0]), body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        String live = "http://localhost:" + server.getAddress().getPort() + "/live";
        try {
            answer[0] = "404";
            answer[1] = "Not found";
            // A failure gives the listener the looked-up url, a code, and then empty metadata: -1
            // for the 404 here.
            assertEquals(Arrays.asList(live, -1, TrackMetadata.empty()), lookUp(live));
            answer[0] = "200";
            answer[1] = "<html><body>Stream is up</body></html>";
            // A 200 page without the comma-separated values gives -3, and so does a page whose
            // fifth value is not a number.
            assertEquals(Arrays.asList(live, -3, TrackMetadata.empty()), lookUp(live));
            answer[1] = "<html><body>1,1,2,32,one,128,Title</body></html>";
            assertEquals(Arrays.asList(live, -3, TrackMetadata.empty()), lookUp(live));
        } finally {
            server.stop(0);
        }
        // no server any more
        assertEquals(Arrays.asList(live, CoverLoadTask.NO_SERVER, TrackMetadata.empty()),
                lookUp(live));
    }

    @Test
    public void tagTasksReadTheTracksTags() throws Exception {
        // The shadow matches tags by this string, so nothing has to listen on the port.
        String remote = "http://localhost:8765/track.wav";
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_ARTIST, "Taltavia");
        ShadowMediaMetadataRetriever.addMetadata(remote, METADATA_KEY_YEAR, "2024");
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("jingle.wav");
        // The shadow matches on descriptor, offset and length, so the source is built from the
        // same values the task is given.
        DataSource assetSource = DataSource.toDataSource(
                asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(assetSource, METADATA_KEY_ALBUM, "Jingles");
        // Setting this path as the data source throws, and the task then delivers null.
        ShadowMediaMetadataRetriever.addException(
                DataSource.toDataSource("/missing.wav"), new IllegalArgumentException());
        List<TrackInfo> infos = new ArrayList<>();
        new MetadataTask(infos::add).execute(remote).get();
        new AssetTrackInfoTask(infos::add).execute(asset).get();
        new MetadataTask(infos::add).execute("/missing.wav").get();
        // The results arrive in the order the tasks ran, so indexes 0 to 2 match the three tasks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Taltavia", infos.get(0).artist);
        assertNull(infos.get(0).album);
        assertEquals("2024", infos.get(0).year);
        assertEquals("Jingles", infos.get(1).album);
        assertNull(infos.get(2));
    }
}
