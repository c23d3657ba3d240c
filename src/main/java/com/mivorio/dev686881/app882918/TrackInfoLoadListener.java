package com.mivorio.dev686881.app882918;

final class TrackInfoLoadListener implements TaskCallback.ItemLoadListener {
	TrackInfoLoadListener(final Audio456062 owner, final AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio456062 owner;
	final AudioItem item;
	@Override
	public final void onItemLoaded(ItemData track) {
		Audio456062.showTrackInfo(owner, item, track);
	}
	@Override
	public final void onError(String html, int status) {
		// Only statuses -3 and -1 keep the returned HTML on the owner; all other errors are
		// ignored.
		switch (status) {
		case -3:
		case -1:
			// keep the HTML returned for these statuses
			owner.lastBadHtml = html;
			break;
		}
	}
}
