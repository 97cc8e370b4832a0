package com.selrovio.utils;

import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

// Custom loader, that closes previously storred Cursors
public class PromoCursorLoader extends AsyncTaskLoader<Cursor> {
    /**
     * The most recently delivered cursor. This loader owns it and closes it when it is replaced or
     * in onReset().
     */
    private Cursor cursor;

    private CursorProvider provider;

    public PromoCursorLoader(Context context, CursorProvider provider) {
        super(context);
        this.provider = provider;
    }

    private void closeCursor(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    @Override
    public void deliverResult(Cursor data) {
        if (isReset()) {
            // The Loader has been reset; ignore the result and invalidate the data.
            // This can happen when the Loader is reset while an asynchronous query
            // is working in the background. That is, when the background thread
            // finishes its work and attempts to deliver the results to the client,
            // it will see here that the Loader has been reset and discard any
            // resources associated with the new data as necessary.
            closeCursor(data);
            return;
        }
        // Keep a reference to the old data
        Cursor oldData = cursor;
        // Stored before delivery so onReset() can still close it later.
        cursor = data;

        if (isStarted()) {
            // Call the superclass method to perform the regular delivery of the data to the client
            super.deliverResult(data);
        }

        // Invalidate the old data as we don't need it any more.
        if (oldData != null && oldData != data) {
            // The identity check matters because onStartLoading() delivers the stored cursor again,
            // and closing it here would close the cursor just delivered.
            closeCursor(oldData);
        }
    }

    @Override
    public Cursor loadInBackground() {
        // Without a provider the result is null, and onStartLoading() then starts another load.
        Cursor res = null;
        if (provider != null) {
            res = provider.provideCursor();
        }
        return res;
    }

    @Override
    public void onCanceled(Cursor data) {
        // This cursor is never kept, so it is closed here.
        super.onCanceled(data);

        // Close resources associated with the data
        closeCursor(data);
    }

    @Override
    protected void onReset() {
        // Ensure the loader has been stopped
        onStopLoading();

        // Close the Cursor
        if (cursor != null) {
            closeCursor(cursor);
            // Cleared so a later delivery does not close it a second time.
            cursor = null;
        }
    }

    @Override
    protected void onStartLoading() {
        if (cursor != null) {
            // Deliver any previously loaded data
            deliverResult(cursor);
        }

        if (takeContentChanged() || cursor == null) {
            // Also is taking content change into account, force a load on startup or if a change has
            // occurred since the last time loadInBackground was called
            forceLoad();
        }
    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    public static interface CursorProvider {
        Cursor provideCursor();
    }
}
