package com.taltavia;

import android.os.AsyncTask;

/**
 * The base type of every track-info lookup. The station screens keep the running lookup in a
 * field of this type and cancel it with cancel(true); a cancelled lookup delivers nothing, since
 * each one hands its result on in onPostExecute.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
