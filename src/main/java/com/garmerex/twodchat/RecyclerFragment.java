/*
 * Base fragment whose whole view is one RecyclerView. It scrolls that list to the top when a local
 * ACTION_TOPPABLE broadcast arrives while it is resumed.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class RecyclerFragment extends Fragment {

    protected RecyclerView recyclerView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_recycler, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast requires the fragment_recycler layout's root to be the RecyclerView itself.
        recyclerView = (RecyclerView)view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered in onResume and removed in onPause, so only fragments on screen react, and
        // every resumed one scrolls.
        IntentFilter filter = new IntentFilter("com.garmerex.twodchat.ACTION_TOPPABLE");
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(scrollToTopReceiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(scrollToTopReceiver);
    }

    private BroadcastReceiver scrollToTopReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (recyclerView != null) {
                // Jumps straight to the first item, without animation.
                recyclerView.scrollToPosition(0);
            }
        }
    };
}
