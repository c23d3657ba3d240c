/*
 * Runnable that fills the owner's track-info fields from the item's title and description, empties
 * artist, album, year and shoutcast, then refreshes the owner's adapter and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev686881.app882918;

final class Audio456058BlankTrackInfo implements Runnable {

    final Audio456058 owner;
    final AudioItem item;

    Audio456058BlankTrackInfo(Audio456058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.startRefreshing();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
