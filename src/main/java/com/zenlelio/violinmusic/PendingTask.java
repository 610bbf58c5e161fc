package com.zenlelio.violinmusic;

import android.os.AsyncTask;

/**
 * A cancellable track info load that Audio128564 keeps while it runs.
 */
public abstract class PendingTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
