/*
 * Feeds the smiley grid of a SmileDialogFragment by reading that fragment's smiles array and
 * inflater, so both must be set before the RecyclerView asks for items.
 */
package com.garmerex.twodchat;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import com.bumptech.glide.Glide;

public class SmileAdapter extends RecyclerView.Adapter {

    final SmileDialogFragment fragment;

    public SmileAdapter(SmileDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new SmileViewHolder(fragment, fragment.inflater.inflate(R.layout.item_smile,
                parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SmileViewHolder smileHolder = (SmileViewHolder) holder;

        final String baseUrl = "http://2d-gate.org/static/image/smiley/";
        // Each entry is a path under the base, for example "set/grin" loads the base plus
        // "set/grin.gif", which Glide decodes as an animated GIF into the holder's image.
        String imageUrl = baseUrl + fragment.smiles[position] + ".gif";

        Glide.with(fragment.getContext())
                .load(imageUrl)
                .asGif()
                .into(smileHolder.smileImage);
    }

    @Override
    public int getItemCount() {
        return fragment.smiles.length;
    }

}
