/*
 * Handles a track-info response for one item. It closes dialog 3, cancels the pending request and
 * fills the activity's info fields: artist, album and year come from the response, the title and
 * URL from the item, and the stream status is cleared. It then refreshes the dialog and shows
 * dialog 2.
 */
package com.mivorio.dev686881.app882918;

final class AudioTrackInfoCallback implements TrackInfoCallback {
    final Audio456066 activity;
    final AudioItem item;

    AudioTrackInfoCallback(Audio456066 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo response) {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        activity.infoTitle = item.title;
        // A null response still shows dialog 2, with artist, album and year set to empty strings.
        if (response != null) {
            activity.infoArtist = response.artist;
            activity.infoAlbum = response.album;
            activity.infoYear = response.year;
        } else {
            activity.infoArtist = "";
            activity.infoAlbum = "";
            activity.infoYear = "";
        }
        // Stream status and url never come from the response: the status is always cleared and url
        // is taken from the item.
        activity.infoStreamStatus = "";
        activity.infoUrl = item.uri;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.refreshTrackInfoDialog();
        activity.showDialog(2);
    }
}
