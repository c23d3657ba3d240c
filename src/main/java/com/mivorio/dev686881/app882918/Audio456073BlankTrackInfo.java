/*
 * A Runnable that fills the activity's track-info fields from the item alone, with artist, album,
 * year and shoutcast left blank. It then removes dialog 3, ends the request, and shows dialog 2
 * with those values.
 */
package com.mivorio.dev686881.app882918;

final class Audio456073BlankTrackInfo implements Runnable {

	Audio456073BlankTrackInfo(Audio456073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.prepareTrackInfoDialog();
		activity.trackTitle = item.title;
		activity.trackArtist = "";
		activity.trackAlbum = "";
		activity.trackYear = "";
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}

	final Audio456073 activity;
	final AudioItem item;
}
