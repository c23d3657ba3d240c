/*
 * Fills the activity's track fields when track info arrives for one item, taking title and
 * description from the item and artist, album and year from the info, then refreshes the view and
 * swaps dialog 3 for dialog 2.
 */
package com.mivorio.dev686881.app882918;

final class Audio456068TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio456068 activity;
  final AudioItem item;

  Audio456068TrackInfoCallback(Audio456068 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.activity.removeDialog(3);
    this.activity.stopStatusBlink();
    this.activity.trackTitle = this.item.title;
    if (info != null)
    {
      this.activity.trackArtist = info.artist;
      this.activity.trackAlbum = info.album;
      this.activity.trackYear = info.year;
    }
    else
    {
      // Blanked rather than left alone, because these fields live on the activity and would
      // otherwise keep the previous track's values.
      this.activity.trackArtist = "";
      this.activity.trackAlbum = "";
      this.activity.trackYear = "";
    }
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshPlaylistView();
    this.activity.showingTrackInfo = true;
    this.activity.startRefreshAnimation();
    this.activity.showDialog(2);
  }
}
