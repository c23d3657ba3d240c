/*
 * Closes dialog 3 and shows a long toast with the unable_to_get_track_info message.
 */
package com.mivorio.dev686881.app882918;

import android.widget.Toast;

final class AudioTrackInfoFailure implements Runnable {
    final Audio456066 activity;

    AudioTrackInfoFailure(Audio456066 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
