package com.mivorio.dev686881.app882918;

/**
 * Shows dialog 2 for the item with only title and url, clearing artist, album, year and stream
 * status.
 */
final class AudioTrackInfoUpdater implements Runnable {
    final Audio456066 activity;
    final AudioItem item;

    AudioTrackInfoUpdater(Audio456066 activity, AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        activity.removeDialog(3);
        activity.cancelTrackInfoRequest();
        // Unlike AudioTrackInfoCallback, this refreshes the dialog before the fields are set.
        activity.refreshTrackInfoDialog();
        activity.infoTitle = item.title;
        activity.infoArtist = "";
        activity.infoAlbum = "";
        activity.infoYear = "";
        activity.infoStreamStatus = "";
        activity.infoUrl = item.uri;
        activity.updateTrackInfo();
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
