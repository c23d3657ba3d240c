/*
 * Runnable that fills the owner's track-info fields with the item's title and description, blanks
 * artist, album, year and shoutcast, then refreshes the owner's adapter and replaces dialog 3 with
 * dialog 2.
 */
package com.mivorio.dev686881.app882918;

final class Audio456030BlankTrackInfo implements Runnable {

    final Audio456030 owner;
    final AudioItem item;

    Audio456030BlankTrackInfo(Audio456030 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        owner.stopTextBlink();
        owner.startRefreshSpin();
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
