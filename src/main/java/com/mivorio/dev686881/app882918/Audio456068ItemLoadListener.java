package com.mivorio.dev686881.app882918;

/**
 * Load listener bound to one AudioItem. It passes loaded data back to the activity.
 */
final class Audio456068ItemLoadListener
  implements TaskCallback.ItemLoadListener
{
  final Audio456068 activity;
  final AudioItem val$item;

  Audio456068ItemLoadListener(Audio456068 paramAudio456068, AudioItem paramAudioItem)
  {
    this.activity = paramAudio456068;
    this.val$item = paramAudioItem;
  }

  @Override
  public final void onItemLoaded(ItemData paramItemData)
  {
    this.activity.showTrackInfo(this.val$item, paramItemData);
  }

  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record paramString. Other error codes are ignored.
    if ((paramInt == -3) || (paramInt == -1))
      this.activity.lastBadHtml = paramString;
  }
}
