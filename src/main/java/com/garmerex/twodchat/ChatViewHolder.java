/*
 * Binds one chat message row and turns taps into actions. A tap on the row toggles the adapter's
 * shared highlightId and redraws the list. A tap on the avatar opens a popup menu, and the chosen
 * item is sent as a local broadcast carrying the message or user id and the user name. Both
 * handlers read the adapter's cursor at this holder's current adapter position, so they act on
 * whatever row is bound when the tap happens.
 */
package com.garmerex.twodchat;

import android.content.Intent;
import android.database.Cursor;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

/**
 * 聊天消息的ViewHolder
 */

class ChatViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    final ChatAdapter adapter;
    ImageView avatar;
    TextView title;
    TextView message;
    View messageContainer;
    TextView stamp;
    TextView quote;
    View quoteContainer;

    public ChatViewHolder(ChatAdapter adapter, View itemView) {
        super(itemView);
        this.adapter = adapter;
        itemView.setOnClickListener(this);

        // The avatar gets its own listener, so avatar taps open the menu instead of toggling the
        // highlight.
        avatar = itemView.findViewById(R.id.avatar);
        avatar.setOnClickListener(avatarClickListener);
        title = itemView.findViewById(R.id.title);
        message = itemView.findViewById(R.id.msg);
        messageContainer = itemView.findViewById(R.id.msg_container);
        stamp = itemView.findViewById(R.id.stamp);
        quote = itemView.findViewById(R.id.quote);
        quoteContainer = itemView.findViewById(R.id.quote_container);
    }

    // 点击消息激活或者取消高亮
    @Override
    public void onClick(View view) {
        // Only messages with a non-empty quote can be highlighted. Tapping the highlighted one
        // again sets highlightId to -1, tapping another quoted one moves the highlight there, and
        // tapping an unquoted message clears it. For example, with highlightId 7, tapping row 7
        // gives -1 and tapping quoted row 9 gives 9.
        Cursor cursor = (Cursor) adapter.getItem(getAdapterPosition());
        if (cursor != null) {
            String quote = cursor.getString(cursor.getColumnIndex(ChatDatabaseHelper._CHAT_QUOTE));
            if (quote != null && !quote.isEmpty()) {
                int id = cursor.getInt(cursor.getColumnIndex(ChatDatabaseHelper._ID));
                if (adapter.highlightId == id) {
                    adapter.highlightId = -1;
                } else {
                    adapter.highlightId = id;
                }
            } else {
                adapter.highlightId = -1;
            }
            // The whole list is refreshed, not just this row, so the row that lost its highlight
            // is redrawn too.
            adapter.notifyDataSetChanged();
        }
    }

    // 点击头像触发的菜单
    private View.OnClickListener avatarClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            Cursor cursor = (Cursor) adapter.getItem(getAdapterPosition());
            if (cursor != null) {
                // The row's values are copied into final locals now, so the menu acts on this
                // message even if the shared cursor is moved or replaced before an item is picked.
                final int messageId = cursor.getInt(cursor.getColumnIndex(ChatDatabaseHelper._ID));
                final String userName = cursor.getString(cursor.getColumnIndex(ChatDatabaseHelper._USER_NAME));
                final int userId = cursor.getInt(cursor.getColumnIndex(ChatDatabaseHelper._USER_ID));
                int self = cursor.getInt(cursor.getColumnIndex(ChatDatabaseHelper._SELF));
                final int secretId = cursor.getInt(cursor.getColumnIndex(ChatDatabaseHelper._CHAT_SECRET_ID));
                final String secretName = cursor.getString(cursor.getColumnIndex(ChatDatabaseHelper._CHAT_SECRET_NAME));

                PopupMenu popup = new PopupMenu(adapter.fragment.getContext(), view);
                Menu menu = popup.getMenu();
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.quote, menu);
                // The menus inflate into the same Menu in order, so quote comes first and the
                // other two are appended only when _self is 0.
                if (self == 0) { // 自己的消息不需要高亮和密聊
                    inflater.inflate(R.menu.secret, menu);
                    inflater.inflate(R.menu.highlight, menu);
                }
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        Intent intent = null;
                        // QUOTE carries the message id, while HIGHTLIGHT and SECRET carry the
                        // author's user id. An unknown item leaves intent null, so nothing is
                        // sent.
                        switch (item.getItemId()) {
                            case R.id.action_quote:
                                intent = new Intent("com.garmerex.twodchat.QUOTE");
                                intent.putExtra(AppConstants.ID, messageId);
                                break;
                            case R.id.action_highlight:
                                intent = new Intent("com.garmerex.twodchat.HIGHTLIGHT");
                                intent.putExtra(AppConstants.ID, userId);
                                break;
                            case R.id.action_secret:
                                intent = new Intent("com.garmerex.twodchat.SECRET");
                                intent.putExtra(AppConstants.ID, userId);
                                break;
                            default:
                                break;
                        }
                        if (intent != null) {
                            intent.putExtra(AppConstants.NAME, userName);
                            LocalBroadcastManager.getInstance(adapter.fragment.getContext()).sendBroadcast(intent);
                        }

                        // Quoting a message that was itself sent privately also sends a second
                        // SECRET broadcast, with that message's secret target id and name, after
                        // the QUOTE broadcast above.
                        if (item.getItemId() == R.id.action_quote && secretName != null && !secretName.isEmpty()) {
                            intent = new Intent("com.garmerex.twodchat.SECRET");
                            intent.putExtra(AppConstants.ID, secretId);
                            intent.putExtra(AppConstants.NAME, secretName);
                            LocalBroadcastManager.getInstance(adapter.fragment.getContext()).sendBroadcast(intent);
                        }
                        return true;
                    }
                });

                popup.show();
            }
        }
    };
}
