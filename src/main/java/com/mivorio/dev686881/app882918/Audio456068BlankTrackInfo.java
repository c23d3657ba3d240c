/*
 * Fills the activity's track fields from the item alone: title and description come from the item,
 * artist, album, year and shoutcast are blanked, then the view is refreshed and dialog 3 is
 * removed and dialog 2 shown.
 */
package com.mivorio.dev686881.app882918;

final class Audio456068BlankTrackInfo
  implements Runnable
{
  final Audio456068 activity;
  final AudioItem item;

  Audio456068BlankTrackInfo(Audio456068 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    this.activity.stopStatusBlink();
    this.activity.startRefreshAnimation();
    this.activity.trackTitle = this.item.title;
    this.activity.trackArtist = "";
    this.activity.trackAlbum = "";
    this.activity.trackYear = "";
    this.activity.trackShoutcast = "";
    this.activity.trackDescription = this.item.description;
    this.activity.refreshPlaylistView();
    this.activity.showingTrackInfo = true;
    this.activity.showDialog(2);
  }
}
