/*
 * Base list fragment that pairs a subclass-made adapter with loader 0 and passes each loaded
 * cursor to it.
 */
package com.garmerex.twodchat;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;

/**
 * 列表的Fragment基类
 */
public abstract class CursorRecyclerFragment extends RecyclerFragment implements LoaderManager.LoaderCallbacks {

    protected CursorAdapter adapter;

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onCursorLoaded((Loader<Cursor>)loader, (Cursor)data);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (recyclerView != null) {
            adapter = createAdapter();
            recyclerView.setAdapter(adapter);
            // This runs only after the parent's onViewCreated has set recyclerView, so the adapter
            // exists before any cursor arrives; subclasses still have to supply onCreateLoader.
            getLoaderManager().initLoader(0, null, this);
        }
    }

    public void onCursorLoaded(Loader<Cursor> loader, Cursor data) {
        if (adapter != null) {
            adapter.changeCursor(data);
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {
        if (adapter != null) {
            // Passing null drops the adapter's reference when the loader resets its data.
            adapter.changeCursor(null);
        }
    }

    protected abstract CursorAdapter createAdapter();
}
