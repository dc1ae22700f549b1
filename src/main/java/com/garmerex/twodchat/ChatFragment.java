/*
 * Shows the chat table as a vertical list, loaded through a CursorLoader on the provider's chat
 * table URI and sorted by _id descending. When a newly loaded cursor has more rows than the
 * adapter currently shows, a one-shot scroll listener is armed. Once the user scrolls within ten
 * items of the end, the listener removes itself and sends a local broadcast asking for older
 * messages to be synced.
 */
package com.garmerex.twodchat;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ChatFragment extends CursorRecyclerFragment {

    protected RecyclerView.OnScrollListener scrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            super.onScrolled(recyclerView, dx, dy);
            LinearLayoutManager layout = (LinearLayoutManager) ChatFragment.this.recyclerView.getLayoutManager();
            int nVisible = layout.getChildCount();
            int nItem = layout.getItemCount();
            // Example: with 50 items, first visible position 35 and 6 children visible, 41 >= 40
            // triggers. The listener is removed before the broadcast, so each arming sends at most
            // one request.
            if (layout.findFirstVisibleItemPosition() + nVisible >= nItem - 10) {
                ChatFragment.this.recyclerView.removeOnScrollListener(this);
                LocalBroadcastManager.getInstance(getContext()).sendBroadcast(new Intent("com.garmerex.twodchat.FORCE_SYNC_OLDER"));
            }
        }
    };

    @Override
    public void onLoadFinished(Loader loader, Object data) { onCursorLoaded(loader, (Cursor) data); }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        v.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.colorBackground));
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
    }

    @Override
    protected CursorAdapter createAdapter() { return new ChatAdapter(this, getContext(), null); }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getContext());
        loader.setUri(GateProvider.getTableUri("_chat"));
        loader.setSortOrder("_id DESC");
        return loader;
    }

    @Override
    public void onCursorLoaded(Loader<Cursor> loader, Cursor cursor) {
        if(cursor != null) {
            CursorAdapter adapter = (CursorAdapter) recyclerView.getAdapter();
            if(cursor.getCount() > adapter.getItemCount()) {
                // Removing before adding keeps the listener registered at most once, so repeated
                // loads never stack duplicate callbacks.
                recyclerView.removeOnScrollListener(scrollListener);
                recyclerView.addOnScrollListener(scrollListener);
            }
        }
        // The row-count check runs before the cursor is handed to super.onCursorLoaded.
        super.onCursorLoaded(loader, cursor);
    }
}
