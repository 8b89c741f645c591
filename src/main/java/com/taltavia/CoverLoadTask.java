package com.taltavia;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The stream-status lookup (no cover is involved): execute(streamUrl) asks the stream's SHOUTcast
 * v1 server (scheme, host and port of the URL) for its status page /7.html and hands the status
 * to the listener. On a failure the listener gets onError and then TrackMetadata.empty().
 */
final class CoverLoadTask extends TrackInfoTask<String, TrackMetadata> {
    /** The server answered, but not with a status page. */
    static final int NO_STATUS_PAGE = -1;
    /** No server answered. */
    static final int NO_SERVER = -2;
    /** The status page does not hold the seven values. */
    static final int BAD_STATUS_PAGE = -3;

    /** Called on the main thread. */
    interface DownloadListener {
        void onMetadataLoaded(TrackMetadata metadata);

        /**
         * url is the stream URL; code is NO_STATUS_PAGE or BAD_STATUS_PAGE when asking this
         * server again is useless, NO_SERVER otherwise.
         */
        default void onError(String url, int code) {
        }
    }

    private final DownloadListener listener;
    private String url;
    private int error;

    CoverLoadTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        url = urls[0];
        try {
            URL stream = new URL(url);
            HttpURLConnection connection = (HttpURLConnection) new URL(stream.getProtocol(),
                    stream.getHost(), stream.getPort(), "/7.html").openConnection();
            // SHOUTcast v1 serves the page only to browsers
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    error = NO_STATUS_PAGE;
                    return null;
                }
                StringBuilder page = new StringBuilder();
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(connection.getInputStream(), "UTF-8"));
                for (String line; (line = reader.readLine()) != null; ) {
                    page.append(line);
                }
                // the values stand alone between the tags; the song title may hold commas
                String[] values = page.toString().replaceAll("<[^>]*>", "").trim().split(",", 7);
                if (values.length == 7) {
                    return new TrackMetadata(values);
                }
                error = BAD_STATUS_PAGE;
            } finally {
                connection.disconnect();
            }
        } catch (NumberFormatException e) {
            error = BAD_STATUS_PAGE;
        } catch (IOException e) {
            error = NO_SERVER;
        }
        return null;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (metadata == null) {
            listener.onError(url, error);
            metadata = TrackMetadata.empty();
        }
        listener.onMetadataLoaded(metadata);
    }
}
