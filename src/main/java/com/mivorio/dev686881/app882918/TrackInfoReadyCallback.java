/*
 * Callback that closes dialog 3 and fills the owner's track-info fields from the item and the
 * received track, blanking artist, album and genre when the track is null, and then shows dialog
 * 2.
 */
package com.mivorio.dev686881.app882918;

final class TrackInfoReadyCallback implements TrackInfoCallback {
	TrackInfoReadyCallback(Audio456062 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio456062 owner;
	final AudioItem item;
	@Override
	public final void onTrackInfo(TrackInfo track) {
		owner.removeDialog(3);
		Audio456062.clearPendingLookup(owner);
		owner.itemTitle = this.item.title;
		if (track != null) {
			owner.artist = track.artist;
			owner.album = track.album;
			owner.genre = track.genre;
		} else {
			owner.artist = "";
			owner.album = "";
			owner.genre = "";
		}
		owner.notes = "";
		owner.itemDescription = this.item.description;
		Audio456062.prepareTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		// Unlike ShowTrackInfoTask, this refresh runs after the fields are filled in.
		Audio456062.refreshTrackInfoDisplay(owner);
		owner.showDialog(2);
	}
}
