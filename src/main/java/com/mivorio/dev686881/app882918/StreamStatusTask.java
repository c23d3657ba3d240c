/*
 * Fetches a live stream's status page off the main thread and hands the outcome to an
 * ItemLoadListener on the main thread. doInBackground derives the page's URL from the stream's URL
 * and builds ItemData from the page. Each failure goes through fail, which sets errorCode and
 * errorText and yields null. onPostExecute reads those fields afterward: when a code is set it
 * calls onError first, and it then always calls onItemLoaded.
 */
package com.mivorio.dev686881.app882918;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Looks up a live stream's status: executed with the stream's URL, it fetches the status page
 * (7.html) from the stream's server and parses it.
 */
final class StreamStatusTask extends TrackInfoLoader<String, ItemData> {
    /**
     * These are the codes passed to onError; 0, the field's default, means the lookup succeeded.
     */
    private static final int NOT_A_STATUS_PAGE = -1;
    private static final int NO_ANSWER = -2;
    private static final int HTTP_ERROR = -3;

    private final TaskCallback.ItemLoadListener listener;
    private int errorCode;
    private String errorText;

    StreamStatusTask(TaskCallback.ItemLoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected ItemData doInBackground(String... streamUrls) {
        try {
            URL stream = new URL(streamUrls[0]);
            // The page uses the stream's protocol, host and port, and a port of -1 (none in the
            // URL) keeps the default. A malformed stream URL throws here and ends as NO_ANSWER.
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // The server sends its status page, not the stream, when a browser asks.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                int responseCode = connection.getResponseCode();
                if (responseCode != HttpURLConnection.HTTP_OK)
                    return fail(HTTP_ERROR, streamUrls[0]);
                String page = read(connection.getInputStream());
                try {
                    return new ItemData(page);
                } catch (IllegalArgumentException e) {
                    // An IllegalArgumentException from ItemData's parse marks a page that isn't a
                    // status page.
                    return fail(NOT_A_STATUS_PAGE, streamUrls[0]);
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            return fail(NO_ANSWER, e.toString());
        }
    }

    @Override
    protected void onPostExecute(ItemData itemData) {
        if (errorCode != 0)
            listener.onError(errorText, errorCode);
        listener.onItemLoaded(itemData);
    }

    private ItemData fail(int code, String text) {
        errorCode = code;
        errorText = text;
        return null;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                bytes.write(buffer, 0, n);
            // The page is read whole before decoding, so no multi-byte character is split between
            // reads.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
