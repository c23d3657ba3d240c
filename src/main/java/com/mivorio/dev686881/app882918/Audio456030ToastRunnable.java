/*
 * Runnable that dismisses the owner's dialog 3 and shows the unable_to_get_track_info string as a
 * long toast, using the owner as the Context.
 */
package com.mivorio.dev686881.app882918;

import android.widget.Toast;

final class Audio456030ToastRunnable implements Runnable {

    final Audio456030 owner;

    Audio456030ToastRunnable(Audio456030 owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }

}
