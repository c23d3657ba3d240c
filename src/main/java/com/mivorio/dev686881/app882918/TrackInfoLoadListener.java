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
	public final void onError(String badHtml, int code) {
		// Only codes -3 and -1 keep the stream in the owner's lastBadHtml; all other errors are
		// ignored.
		switch (code) {
		case -3:
		case -1:
			// keep the stream whose status page is bad for these codes
			owner.lastBadHtml = badHtml;
			break;
		}
	}
}
