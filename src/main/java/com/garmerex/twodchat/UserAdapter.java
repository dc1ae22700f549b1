/*
 * Fills each online-user item with an avatar loaded by Picasso. The avatar border is light gray
 * for the current user (_self equal to 1) and white for everyone else. Every row uses the single
 * item_user layout.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

class UserAdapter extends CursorAdapter {

    final UserFragment fragment;

    public UserAdapter(UserFragment fragment, Context context, Cursor cursor) {
        super(context, cursor);
        this.fragment = fragment;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        UserViewHolder userViewHolder = (UserViewHolder)holder;
        String path = cursor.getString(cursor.getColumnIndex("_user_avatar_url"));

        // A null or empty URL shows the placeholder instead.
        if (path != null && !path.isEmpty()) {
            Picasso.with(fragment.getContext()).load(path).placeholder(R.drawable.darkgray_empty).into(userViewHolder.avatar);
        } else {
            // Canceling stops an earlier row's pending load from replacing the placeholder in this
            // recycled view.
            Picasso.with(fragment.getContext()).cancelRequest(userViewHolder.avatar);
            userViewHolder.avatar.setImageResource(R.drawable.darkgray_empty);
        }

        int self = cursor.getInt(cursor.getColumnIndex("_self"));
        // The cast requires the avatar in item_user to be a CircleImageView; otherwise a
        // ClassCastException is thrown.
        CircleImageView circleImageView = (CircleImageView) userViewHolder.avatar;

        circleImageView.setBorderColor(self == 1 ? Color.LTGRAY : Color.WHITE);
    }

    @Override
    public int viewTypeFor(Cursor cursor) {
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The holder keeps this adapter so its click handler can read the row and reach the
        // fragment.
        return new UserViewHolder(this, fragment.getLayoutInflater(Bundle.EMPTY).inflate(R.layout.item_user, parent, false));
    }
}
