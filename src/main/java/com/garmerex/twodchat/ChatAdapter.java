/*
 * Fills chat rows from a cursor row. The avatar is loaded with Picasso. The message is parsed from
 * HTML, with HtmlImageGetter loading inline images and StrikethroughTagHandler handling custom
 * tags. The title text and the bubble tint depend on whether the message is secret and on the
 * user-agent flag. The quote block is shown only for the row whose _id equals highlightId. Colors
 * and screen density are looked up once in the constructor and reused for every bind.
 */
package com.garmerex.twodchat;

import android.content.Context;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import com.squareup.picasso.Picasso;

class ChatAdapter extends CursorAdapter {

    final ChatFragment fragment;
    protected final StrikethroughTagHandler tagHandler = new StrikethroughTagHandler();
    /**
     * Passed to each HtmlImageGetter as its scale, so inline images are sized in
     * density-independent units.
     */
    protected float density;
    protected int userAgentColor;
    protected int appUserAgentColor;
    protected int bubbleColor;
    protected int secretBubbleColor;
    /**
     * Row _id whose quote is expanded. Every other row hides its quote container.
     */
    protected int highlightId;

    public ChatAdapter(ChatFragment fragment, Context context, Cursor cursor) {
        super(context, cursor);
        this.fragment = fragment;

        userAgentColor = ContextCompat.getColor(fragment.getContext(), R.color.colorUserAgentNormal);
        appUserAgentColor = ContextCompat.getColor(fragment.getContext(), R.color.colorUserAgentApp);
        bubbleColor = ContextCompat.getColor(fragment.getContext(), R.color.colorBubbleNormal);
        secretBubbleColor = ContextCompat.getColor(fragment.getContext(), R.color.colorBubbleSecret);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();

        density = metrics.density;
    }

    @Override
    public void bindViewHolder(RecyclerView.ViewHolder holder, Cursor cursor) {
        ChatViewHolder chatHolder = (ChatViewHolder)holder;
        String path = cursor.getString(cursor.getColumnIndex("_user_avatar_url"));

        // A null URL cancels any pending Picasso load on this recycled ImageView. Without this, an
        // earlier row's image could arrive later and overwrite the placeholder.
        if (path != null) {
            Picasso.with(fragment.getContext()).load(path).placeholder(R.drawable.darkgray_empty).into(chatHolder.avatar);
        } else {
            Picasso.with(fragment.getContext()).cancelRequest(chatHolder.avatar);
            chatHolder.avatar.setImageResource(R.drawable.darkgray_empty);
        }

        String messageText = cursor.getString(cursor.getColumnIndex("_chat_msg"));

        if (messageText != null) {
            // A new getter is created for each bind and tied to this TextView, so images that load
            // later replace the spans only in this view's current text.
            Spanned messageSpans = Html.fromHtml(messageText, new HtmlImageGetter(chatHolder.message, density), tagHandler);

            chatHolder.message.setText(messageSpans);
        }

        String stamp = cursor.getString(cursor.getColumnIndex("_timestamp"));

        chatHolder.stamp.setText(stamp);

        String userId = cursor.getString(cursor.getColumnIndex("_user_id"));
        String userName = cursor.getString(cursor.getColumnIndex("_user_name"));
        String secretId = cursor.getString(cursor.getColumnIndex("_chat_secret_id"));
        String secretName = cursor.getString(cursor.getColumnIndex("_chat_secret_name"));
        String titleText;

        // For secret messages, a secretName that differs from the sender gives "secret_to" +
        // secretName; otherwise the title is userName + "secret_from". For example, sender "ann"
        // with secretName "bob" shows the to-form, while a secretName of "ann" or null shows the
        // from-form.
        if (secretId != null && !secretId.isEmpty()) {
            // secret from or to

            if (secretName != null && !secretName.equals(userName)) {
                titleText = fragment.getContext().getString(R.string.secret_to) + secretName;
            } else {
                titleText = userName + fragment.getContext().getString(R.string.secret_from);
            }

            chatHolder.title.setText(titleText);
            chatHolder.title.setTextColor(userAgentColor);
            // SRC_IN recolors the bubble background drawable with the tint while keeping its
            // shape.
            chatHolder.messageContainer.getBackground().setColorFilter(secretBubbleColor, PorterDuff.Mode.SRC_IN);
       } else {
            int userAgentApp = cursor.getInt(cursor.getColumnIndex("_chat_ua_app"));

            chatHolder.title.setText(userName);
            // An _chat_ua_app value of exactly 1 selects the app user-agent color; any other value
            // uses the normal color.
            chatHolder.title.setTextColor(userAgentApp == 1 ? appUserAgentColor : userAgentColor);
            chatHolder.messageContainer.getBackground().setColorFilter(bubbleColor, PorterDuff.Mode.SRC_IN);
        }

        int itemId = cursor.getInt(cursor.getColumnIndex("_id"));

        // The quote is parsed the same way as the message, with its own image getter bound to the
        // quote view.
        if (itemId == highlightId) {
            String quoteText = cursor.getString(cursor.getColumnIndex("_chat_quote"));
            
            if (quoteText != null) {
                Spanned quoteSpans = Html.fromHtml(quoteText, new HtmlImageGetter(chatHolder.quote, density), tagHandler);
                
                chatHolder.quote.setText(quoteSpans);
            }

            chatHolder.quoteContainer.setVisibility(View.VISIBLE);
        } else {
            chatHolder.quoteContainer.setVisibility(View.GONE);
        }
    }

    @Override
    public int viewTypeFor(Cursor cursor) {
        // There is only one row layout, so every row reports view type 0.
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChatViewHolder holder = new ChatViewHolder(this, fragment.getLayoutInflater(Bundle.EMPTY).inflate(R.layout.item_chat, parent, false));
        // Both text views share one movement method instance so that links inside the parsed HTML
        // respond to touches.
        holder.message.setMovementMethod(LinkTouchMovementMethod.sharedInstance());
        holder.quote.setMovementMethod(LinkTouchMovementMethod.sharedInstance());
        return holder;
    }
}
