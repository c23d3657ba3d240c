/*
 * Runnable that closes dialog 3, fills the owner's track-info fields with the item's title and
 * description while blanking artist, album, genre and notes, and then shows dialog 2.
 */
package com.mivorio.dev686881.app882918;

final class ShowTrackInfoTask implements Runnable {
	ShowTrackInfoTask(Audio456062 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}
	final Audio456062 owner;
	final AudioItem item;
	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio456062.clearPendingLookup(owner);
		Audio456062.refreshTrackInfoDisplay(owner);
		owner.itemTitle = this.item.title;
		owner.artist = "";
		owner.album = "";
		owner.genre = "";
		owner.notes = "";
		owner.itemDescription = this.item.description;
		Audio456062.prepareTrackInfoFields(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
