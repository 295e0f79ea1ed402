package com.brametia.scaryringtonestodays;

import android.os.AsyncTask;

/**
 * Base of the track info lookups: the stream status (MetadataTask) and the tag readers
 * (AssetInfoTask, RemoteInfoTask). A screen keeps the running one in one field and cancels it with
 * cancel(true). The parameter is a URL String or an AssetFileDescriptor, so that field can execute
 * either.
 */
public abstract class TrackInfoTask<Result> extends AsyncTask<Object, Void, Result> {
}
