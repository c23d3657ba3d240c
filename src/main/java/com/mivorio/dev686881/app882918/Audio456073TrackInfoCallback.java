/*
 * Receives looked-up track info and shows it in the activity's dialog 2, after removing dialog 3
 * and ending the request. The title and description always come from the item, and artist, album
 * and year come from the info.
 */
package com.mivorio.dev686881.app882918;

final class Audio456073TrackInfoCallback implements TrackInfoCallback {

	Audio456073TrackInfoCallback(Audio456073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackTitle = item.title;
		// A null info still shows the dialog, with artist, album and year left blank.
		if (info != null) {
			activity.trackArtist = info.artist;
			activity.trackAlbum = info.album;
			activity.trackYear = info.year;
		} else {
			activity.trackArtist = "";
			activity.trackAlbum = "";
			activity.trackYear = "";
		}
		activity.trackShoutcast = "";
		activity.trackDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}

	final Audio456073 activity;
	final AudioItem item;
}
