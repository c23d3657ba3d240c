/*
 * Removes dialog 3 from the activity, then shows a long toast, with the activity as context,
 * saying track info was unavailable.
 */
package com.mivorio.dev686881.app882918;

import android.widget.Toast;

final class Audio456073ToastRunnable implements Runnable {

	Audio456073ToastRunnable(Audio456073 activity) {
		this.activity = activity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	final Audio456073 activity;
}
