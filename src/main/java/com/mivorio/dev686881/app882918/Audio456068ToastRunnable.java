/*
 * Removes the activity's dialog 3, then shows a long toast saying track info could not be fetched,
 * with the activity as context.
 */
package com.mivorio.dev686881.app882918;

import android.widget.Toast;

/**
 * Shows a failure notice instead of track info.
 */
final class Audio456068ToastRunnable
  implements Runnable
{
  final Audio456068 activity;

  Audio456068ToastRunnable(Audio456068 activity)
  {
    this.activity = activity;
  }

  @Override
  public final void run()
  {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
