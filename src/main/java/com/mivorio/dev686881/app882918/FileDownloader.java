/*
 * Runs file downloads as an IntentService: onHandleIntent takes each request on the worker thread,
 * one at a time, reads the source URI, target path and options from extras, and passes them to
 * downloadFile, which holds a Wi-Fi lock while DownloadUtils fetches the file. Cancel requests are
 * handled in onStartCommand on the main thread, so they can reach a download already in progress;
 * they set the volatile cancelled flag and cancel the current ProgressBroadcaster, whose
 * onProgress return value tells the download to stop. Each stage is reported through local
 * broadcasts that carry the request's extras plus stage-specific ones.
 */
package com.mivorio.dev686881.app882918;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    public FileDownloader() {
        super("FileDownloader");
    }

    LocalBroadcastManager localBroadcastManager;

    /**
     * Source URI and request timestamp of the running download; written by the worker thread and
     * read by onStartCommand on the main thread to match cancel requests.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    /**
     * Set by a matching cancel or by onDestroy; onHandleIntent checks it after the download
     * returns and then reports cancellation instead of success.
     */
    private volatile boolean cancelled;

    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null) {
                if (action.equals("com.mivorio.dev686881.app882918.FileDownloader.action.CANCEL")) {
                    final String actionFromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");

                    // ACTION_CANCEL without a file name cancels unconditionally. For a specific
                    // file download, make sure it's the right file before honoring the request.
                    // Also make sure that we are not cancelling a more recently started download
                    final long signalTimestamp = intent.getLongExtra("com.mivorio.dev686881.app882918.extra.TIMESTAMP", 0);
                    // A zero on either side skips the age check; otherwise the cancel must be at
                    // least as new as the running download, e.g. a signal stamped 100 against a
                    // download stamped 200 is ignored.
                    final boolean isIntentCurrent = signalTimestamp == 0 ||
                            timestamp == 0 ||
                            signalTimestamp >= timestamp;
                    // A missing URI extra cancels whatever runs; an empty one never matches;
                    // otherwise it must equal the running download's URI and pass the age check.
                    // The broadcast reports the running download's URI, not the one in the cancel
                    // intent.
                    if (actionFromUri == null ||
                            (actionFromUri.length() > 0 &&
                            actionFromUri.equals(fromUri) && isIntentCurrent)) {
                        cancelled = true;
                        if (progressListener != null) {
                            progressListener.setCancelled();
                        }
                        sendCancelledBroadcast(fromUri, intent);
                        // Stopping the service leads to onDestroy, which sets the same flags
                        // again.
                        stopSelf();
                    }
                }
            }
        }

        // Every intent, cancel ones included, still goes to IntentService, which queues it for
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Tells a download still running on the worker thread to stop at its next progress report.
        cancelled = true;
        if (progressListener != null) {
            progressListener.setCancelled();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        File file;

        // Stored in fields before downloading so onStartCommand can compare cancel requests
        // against this download.
        fromUri = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev686881.app882918.extra.TIMESTAMP", 0);

        String toPath = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev686881.app882918.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev686881.app882918.extra.UNACCEPTABLE_MIME_TYPES");
        // Overwrite defaults to true, so an existing target is replaced unless the caller asks
        // otherwise.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev686881.app882918.extra.OVERWRITE", true);

        if (fromUri != null && toPath != null) {
            file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
        } else {
            sendErrorBroadcast(fromUri, this.getString(R.string.error_invalid_parameters), intent);
            return;
        }

        // Cancellation wins over a returned file; a null file means downloadFile already sent an
        // error broadcast, so nothing more is sent.
        if (cancelled) {
            sendCancelledBroadcast(fromUri, intent);
            return;
        } else if (file != null) {
            sendDownloadedBroadcast(fromUri, file.getAbsolutePath(), intent);
        }
    }


    /**
     * Each broadcast helper copies the request's extras first and then sets its own, so receivers
     * see the caller's extras alongside the stage data; LocalBroadcastManager keeps delivery
     * inside this process.
     */
    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // Put extras into the intent as usual
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);

        // Broadcast the Intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // Put extras into the intent as usual
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.ERROR_MESSAGE", errorMessage);

        // Broadcast the Intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadedBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // Put extras into the intent as usual
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);

        // Broadcast the Intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Created fresh for each download and stored in progressListener so the main thread can cancel
     * it; totalBytes stays 0 until setTotalBytes is called.
     */
    private final class ProgressBroadcaster implements DownloadUtils.ProgressListener {

        volatile boolean cancelled;

        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;

        ProgressBroadcaster(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        void setCancelled() {
            cancelled = true;
        }

        // Report progress every 5% of the total size, but at least every 2 MiB
        @Override
        public final int getProgressInterval() {
            // For a 100 MiB total the interval is 5 MiB because 5% is larger; for 10 MiB, or an
            // unknown total of 0, it is 2 MiB, so reports come no more often than every 2 MiB.
            return Math.max((int)(totalBytes * 0.05), 2097152);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        // Returns true when the download should be aborted
        @Override
        public final boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop and the true return asks the download to
            // abort.
            if (!cancelled) {
                FileDownloader.this.sendProgressBroadcast(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    private void sendProgressBroadcast(String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // Put extras into the intent as usual
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TOTAL_BYTES", totalBytes);

        // Broadcast the Intent.
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns the target file on success, or when overwrite is off and the file already exists
     * (nothing is downloaded then), and null after an IOException, which is reported here as an
     * error.
     */
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
        if (fromUri != null && toPath != null) {
            File file = new File(toPath);
            // A directory target gets a file name guessed from the URI, placed inside that
            // directory.
            if (file.isDirectory()) {
                String fileName = URLUtil.guessFileName(fromUri, null, null);
                if (fileName == null) {
                    throw new IllegalArgumentException(this.getString(R.string.unable_to_determine_filename));
                }
                file = new File(file, fileName);
            }

            if (!overwrite && file.exists()) {
                return file;
            }

            WifiManager wm =  (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiLock wfl = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wfl != null) {
                    // Not reference counted, so the single release in finally frees the lock
                    // whatever happened.
                    wfl.setReferenceCounted(false);
                    try {
                        // Acquire failures are logged and the download goes ahead without the
                        // lock.
                        wfl.acquire();
                    } catch (UnsupportedOperationException ignore) {
                        ignore.printStackTrace();
                    }
                }

                try {
                    String toPathStr = file.getAbsolutePath();
                    sendDownloadingBroadcast(fromUri, toPathStr, originalIntent);

                    // The listener gets its own copy of the request intent and replaces any
                    // listener from an earlier download.
                    progressListener = new ProgressBroadcaster(fromUri, new Intent(originalIntent));
                    DownloadUtils.download(
                            fromUri,
                            file,
                            acceptHeader,
                            unacceptableMimeTypes,
                            progressListener);

                    return file;
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    sendErrorBroadcast(fromUri, ioe.getMessage(), originalIntent);
                }
            } finally {
                if (wfl != null && wfl.isHeld()) {
                    wfl.release();
                }
            }
        }
        return null;
    }

    /**
     * Written on the worker thread, read by onStartCommand and onDestroy on the main thread;
     * volatile makes the newest listener visible there.
     */
    volatile ProgressBroadcaster progressListener;

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev686881.app882918.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) intent.putExtras(originalIntent.getExtras());

        // Put extras into the intent as usual
        intent.putExtra("com.mivorio.dev686881.app882918.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev686881.app882918.extra.TO_PATH", toPath);

        // Broadcast the Intent.
        localBroadcastManager.sendBroadcast(intent);
    }
}
