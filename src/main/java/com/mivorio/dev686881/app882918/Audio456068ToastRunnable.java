package com.mivorio.dev686881.app882918;

import android.widget.Toast;

/**
 * Shows a failure notice instead of track info.
 */
final class Audio456068ToastRunnable
  implements Runnable
{
  final Audio456068 activity;

  Audio456068ToastRunnable(Audio456068 paramAudio456068)
  {
    this.activity = paramAudio456068;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    // 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, 1).show();
  }
}
