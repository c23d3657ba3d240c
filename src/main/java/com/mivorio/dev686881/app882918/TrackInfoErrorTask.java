/*
 * Runnable that closes dialog 3 and shows a long toast saying the track info could not be
 * obtained.
 */
package com.mivorio.dev686881.app882918;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable {
	TrackInfoErrorTask(Audio456062 owner) {
		this.owner = owner;
	}
	final Audio456062 owner;
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG
				).show();				
	}
}
