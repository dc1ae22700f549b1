/*
 * Holds one smiley image and, on click, broadcasts its shortcode for insertion into text and
 * closes the picker.
 */
package com.garmerex.twodchat;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

public class SmileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

    final SmileDialogFragment fragment;
    ImageView smileImage;

    public SmileViewHolder(SmileDialogFragment fragment, View itemView) {
        super(itemView);

        this.fragment = fragment;
        itemView.setOnClickListener(this);

        smileImage = itemView.findViewById(R.id.smile);
    }

    @Override
    public void onClick(View v) {
        // Takes the second slash-separated segment and wraps it in colons, so "set/grin" becomes
        // ":grin:"; each entry needs a slash, or index 1 does not exist and this throws.
        String shortcode = ":" +
                fragment.smiles[getAdapterPosition()].split("/")[1] + ":";
        Intent textIntent = new Intent("com.garmerex.twodchat.INSERT");
        textIntent.putExtra("text", shortcode);
        LocalBroadcastManager.getInstance(v.getContext()).sendBroadcast(textIntent);
        fragment.dismiss();
    }

}
