package com.mivorio.dev686881.app882918;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * Fetches a URL into a file over HTTP, for FileDownloader.
 */
public final class DownloadUtils {
    public interface ProgressListener {
        /**
         * Bytes between two onProgress calls. It is read once, after setTotalBytes.
         */
        int getProgressInterval();

        /**
         * Called first, with the response's length, or 0 when the server does not say.
         */
        void setTotalBytes(long totalBytes);

        /**
         * Returns true when the download should be aborted.
         */
        boolean onProgress(long progressBytes);
    }

    private DownloadUtils() {
    }

    /**
     * GETs fromUri with the given Accept header and streams the body into file. A status other
     * than 200, a MIME type in unacceptableMimeTypes or a failed transfer throws IOException. An
     * aborted or failed transfer removes the part it wrote, so only a finished download leaves a
     * file.
     */
    public static void download(String fromUri, File file, String acceptHeader, Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
        OutputStream out = null;
        boolean finished = false;

        try {
            if (acceptHeader != null) connection.setRequestProperty("Accept", acceptHeader);
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + status + " for " + fromUri);

            // "text/html; charset=utf-8" is compared as "text/html".
            String mimeType = connection.getContentType();
            if (mimeType != null) mimeType = mimeType.split(";")[0].trim().toLowerCase(Locale.US);
            if (unacceptableMimeTypes != null && unacceptableMimeTypes.contains(mimeType))
                throw new IOException("Unacceptable content type " + mimeType + " for " + fromUri);

            listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
            int interval = listener.getProgressInterval();
            InputStream in = connection.getInputStream();
            out = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            long progressBytes = 0;
            long nextReport = interval;

            for (int count; (count = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, count);
                progressBytes += count;

                if (progressBytes >= nextReport) {
                    nextReport += interval;
                    if (listener.onProgress(progressBytes)) return;
                }
            }

            finished = true;
        } finally {
            if (out != null) {
                out.close();
                if (!finished) file.delete();
            }
            connection.disconnect();
        }
    }
}
