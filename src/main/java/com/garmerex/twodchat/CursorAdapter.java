/*
 * Base RecyclerView adapter backed by a Cursor. Before each read it moves the shared cursor to the
 * requested row. Subclasses then read that current row in viewTypeFor and bindViewHolder. Item ids
 * come from the _id column and are declared stable. A DataSetObserver registered on the cursor
 * calls notifyDataSetChanged whenever the cursor changes or is invalidated. changeCursor swaps
 * cursors and moves both observers to the new one.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.os.Handler;
import android.provider.BaseColumns;
import android.support.v7.widget.RecyclerView;

public abstract class CursorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private Cursor cursor;
    private ContentObserver contentObserver;
    private DataSetObserver dataSetObserver;

    public CursorAdapter(Context context, Cursor cursor) {
        super();
        initialize(context, cursor);
    }

    private void initialize(Context context, Cursor cursor) {
        this.cursor = cursor;
        this.context = context;

        registerObservers(this.cursor);

        // Stable ids rely on getItemId returning the row's _id. The cursor must have a
        // BaseColumns._ID column.
        setHasStableIds(true);
    }

    protected void registerObservers(Cursor cursor) {
        // Each observer is created once and reused for every cursor. unregisterObservers can only
        // detach an observer if it is passed the same instance that was registered.
        if (contentObserver == null) {
            // The content observer only calls the default onChange. List refreshes come only from
            // the DataSetObserver below.
            contentObserver = new ContentObserver(new Handler()) {
                @Override
                public void onChange(boolean selfChange) {
                    super.onChange(selfChange);
                }
            };
        }

        if (dataSetObserver == null) {
            dataSetObserver = new DataSetObserver() {
                @Override
                public void onChanged() {
                    super.onChanged();
                    notifyDataSetChanged();
                }

                @Override
                public void onInvalidated() {
                    super.onInvalidated();
                    notifyDataSetChanged();
                }
            };
        }

        // A null cursor registers nothing, and the adapter then reports zero items.
        if (cursor != null) {
            cursor.registerContentObserver(contentObserver);
            cursor.registerDataSetObserver(dataSetObserver);
        }
    }

    protected void unregisterObservers(Cursor cursor) {
        if (cursor != null) {
            cursor.unregisterContentObserver(contentObserver);
            cursor.unregisterDataSetObserver(dataSetObserver);
        }
    }

    @Override
    public int getItemCount() {
        return cursor != null ? cursor.getCount() : 0;
    }

    public Object getItem(int position) {
        // Returns the shared cursor itself, moved to the row, not a copy of the row. It returns
        // null when the cursor is null or the position is out of range.
        return cursor != null && cursor.moveToPosition(position) ? cursor : null;
    }

    public long getItemId(int position) {
        // Falls back to 0 when there is no cursor or no such row.
        return cursor != null && cursor.moveToPosition(position) ? cursor.getLong(cursor.getColumnIndex(BaseColumns._ID)) : 0;
    }

    public int getItemViewType(int position) {
        return cursor != null && cursor.moveToPosition(position) ? viewTypeFor(cursor) : super.getItemViewType(position);
    }

    public abstract int viewTypeFor(Cursor cursor);

    // bind the data to the supplied view holder
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Positions that the cursor cannot move to are skipped, and the holder keeps its previous
        // contents.
        Object item = getItem(position);

        if (item != null) {
            bindViewHolder(holder, (Cursor) item);
        }
    }

    public abstract void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor);

    public void changeCursor(Cursor cursor) {

        // Observers come off the old cursor before the field changes. The old cursor is not closed
        // here.
        unregisterObservers(this.cursor);
        this.cursor = cursor;
        registerObservers(this.cursor);

        notifyDataSetChanged();
    }
}
