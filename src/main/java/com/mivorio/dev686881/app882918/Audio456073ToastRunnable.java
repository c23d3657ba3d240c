package com.mivorio.dev686881.app882918;

import android.widget.Toast;

final class Audio456073ToastRunnable implements Runnable {

	Audio456073ToastRunnable(Audio456073 playlistactivity) {
		activity = playlistactivity;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		// A toast duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}

	final Audio456073 activity;
}
