package com.mivorio.dev686881.app882918;

final class Audio456073TrackInfoCallback implements TrackInfoCallback {

	Audio456073TrackInfoCallback(Audio456073 playlistactivity, AudioItem audioitem) {
		activity = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// With no track info, artist, album and year are blanked so values from a previously shown
		// track do not appear.
		activity.removeDialog(3);
		activity.finishTrackInfoRequest();
		activity.trackTitle = item.title;
		if (trackinfo != null) {
			activity.trackArtist = trackinfo.artist;
			activity.trackAlbum = trackinfo.album;
			activity.trackYear = trackinfo.year;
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
