package com.mivorio.dev686881.app882918;

final class Audio456073ItemLoadListener implements TaskCallback.ItemLoadListener {

	Audio456073ItemLoadListener(Audio456073 playlistactivity, AudioItem audioitem) {
		activity = playlistactivity;
		item = audioitem;
	}

	@Override
	public final void onItemLoaded(ItemData itemdata) {
		activity.showTrackInfo(item, itemdata);
	}

	@Override
	public final void onError(String errorMessageFormat, int responseCode) {
		// Only response codes -1 and -3 record the message in lastBadHtml; every other code is
		// ignored.
		switch (responseCode) {
			default:
				return;

			case -1: 
			case -3: 
				activity.lastBadHtml = errorMessageFormat;
				break;
		}
	}

	final Audio456073 activity;
	final AudioItem item;
}
