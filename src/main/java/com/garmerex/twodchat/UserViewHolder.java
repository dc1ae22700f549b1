/*
 * View holder for one user avatar. A click reads the clicked row through the adapter and opens a
 * UserDialogFragment for that user's _id.
 */
package com.garmerex.twodchat;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

class UserViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
    final UserAdapter adapter;
    ImageView avatar;

    public UserViewHolder(UserAdapter adapter, View itemView) {
        super(itemView);

        this.adapter = adapter;

        itemView.setOnClickListener(this);

        avatar = itemView.findViewById(R.id.avatar);
    }

    @Override
    public void onClick(View v) {
        // During layout changes the position can be -1. moveToPosition then fails, getItem returns
        // null, and the click is ignored.
        Cursor cursor = (Cursor) adapter.getItem(getAdapterPosition());

        if (cursor != null) {
            UserDialogFragment dialogFragment = UserDialogFragment
                    .newInstance(cursor.getInt(cursor.getColumnIndex("_id")));

            // The dialog is shown with the owning fragment's manager and no tag.
            dialogFragment.show(adapter.fragment.getFragmentManager(), null);
        }
    }
}
