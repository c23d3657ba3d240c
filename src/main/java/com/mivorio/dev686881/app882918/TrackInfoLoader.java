package com.mivorio.dev686881.app882918;

import android.os.AsyncTask;

/**
 * A track info lookup, run with execute(...). It calls back from onPostExecute on the main thread;
 * once cancelled it calls back with nothing.
 */
abstract class TrackInfoLoader<Params, Result> extends AsyncTask<Params, Void, Result> {
}
