/*
 * Passes the result of loading one item back to the activity: a successful load is shown as track
 * info together with the item given at construction.
 */
package com.mivorio.dev686881.app882918;

final class Audio456068ItemLoadListener
  implements TaskCallback.ItemLoadListener
{
  final Audio456068 activity;
  final AudioItem item;

  Audio456068ItemLoadListener(Audio456068 activity, AudioItem item)
  {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void onItemLoaded(ItemData itemData)
  {
    this.activity.showTrackInfo(this.item, itemData);
  }

  @Override
  public final void onError(String badHtml, int code)
  {
    // Only codes -3 and -1 record badHtml. Other error codes are ignored.
    if ((code == -3) || (code == -1))
      this.activity.lastBadHtml = badHtml;
  }
}
