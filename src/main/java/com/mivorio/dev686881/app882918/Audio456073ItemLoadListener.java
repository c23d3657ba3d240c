package com.mivorio.dev686881.app882918;

final class Audio456073ItemLoadListener implements TaskCallback.ItemLoadListener {

	Audio456073ItemLoadListener(Audio456073 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(ItemData itemData) {
		activity.showTrackInfo(item, itemData);
	}

	@Override
	public final void onError(String badHtml, int responseCode) {
		// Only response codes -1 and -3 record badHtml in lastBadHtml; every other code is
		// ignored.
		switch (responseCode) {
			default:
				return;

			case -1: 
			case -3: 
				activity.lastBadHtml = badHtml;
				break;
		}
	}

	final Audio456073 activity;
	final AudioItem item;
}
