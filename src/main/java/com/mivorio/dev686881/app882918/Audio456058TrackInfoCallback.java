/*
 * Copies fetched track info for the captured item into the owner's fields, refreshes the owner's
 * adapter and replaces dialog 3 with dialog 2. Title and description always come from the item,
 * and shoutcast is always empty.
 */
package com.mivorio.dev686881.app882918;

final class Audio456058TrackInfoCallback implements
        TrackInfoCallback {

    final Audio456058 owner;
    final AudioItem item;

    Audio456058TrackInfoCallback(Audio456058 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        owner.stopTitleBlink();
        owner.trackInfoTitle = item.title;
        // A null result is treated as unknown, so artist, album and year are set to empty strings,
        // never null.
        if (trackInfo != null) {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum = trackInfo.album;
            owner.trackInfoYear = trackInfo.year;
        } else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshAdapter();
        owner.showingTrackInfo = true;
        owner.startRefreshing();
        owner.showDialog(2);
    }
}
