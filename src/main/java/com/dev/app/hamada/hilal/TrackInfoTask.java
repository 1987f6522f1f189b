package com.dev.app.hamada.hilal;

import android.os.AsyncTask;

/**
 * The common type of the tasks that look up what the track-info dialog shows: HtmlFetchTask for a
 * live stream, AssetInfoTask for an asset, StreamInfoTask for a file on the web. A screen keeps the
 * running one so that it can cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
