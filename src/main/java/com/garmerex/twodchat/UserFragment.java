/*
 * Horizontal list of online users, sorted by name, read from the _online_user table through the
 * base fragment's loader. The adapter starts with no cursor, so the list is empty until the first
 * load. While the fragment is resumed, a local receiver handles two actions. ACTION_REFRESHABLE
 * switches the background between the accent color (while syncing) and the primary color.
 * USER_CHANGED shows a Snackbar with the broadcast message when the online-notify preference is
 * enabled.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.view.View;

public class UserFragment extends CursorRecyclerFragment {

    protected int accentColor;
    protected int primaryColor;

    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.garmerex.twodchat.ACTION_REFRESHABLE".equals(intent.getAction())) {
                // Broadcasts can arrive after the view is destroyed, when getView returns null.
                View view = getView();

                if (view != null) {
                    // A missing syncing extra counts as false, which gives the primary color.
                    boolean refreshing = intent.getBooleanExtra("syncing", false);
                    view.setBackgroundColor(refreshing? accentColor : primaryColor);
                }
            }
            if ("com.garmerex.twodchat.USER_CHANGED".equals(intent.getAction())) {
                // do we need to notify the user?
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getContext());

                // Notifications stay off unless the preference has been set to true.
                if (sp.getBoolean(getString(R.string.key_preference_user_online_notify), false)) {
                    String message = intent.getStringExtra("message");

                    // A null or empty message shows nothing.
                    if (message != null && !message.isEmpty()) {
                        Snackbar.make(recyclerView, message, Snackbar.LENGTH_LONG).show();
                    }
                }
            }
        }
    };

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Context context = getContext();

        // Colors are resolved before onResume registers the receiver, so the receiver never reads
        // them unset.
        accentColor = ContextCompat.getColor(context, R.color.colorAccent);
        primaryColor = ContextCompat.getColor(context, R.color.colorPrimary);

        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
    }

    @Override
    public void onResume() {
        super.onResume();

        IntentFilter filter = new IntentFilter("com.garmerex.twodchat.ACTION_REFRESHABLE");

        filter.addAction("com.garmerex.twodchat.USER_CHANGED");

        // The receiver is registered in onResume and removed in onPause, so broadcasts are handled
        // only while the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(refreshReceiver, filter);

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(refreshReceiver);
    }

    @Override
    protected CursorAdapter createAdapter() {
        // Null cursor: getItemCount is 0 until the loader hands a cursor to the adapter.
        return new UserAdapter(this, getContext(), null);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = new CursorLoader(getContext());

        loader.setUri(GateProvider.getTableUri("_online_user"));
        // Users are listed in ascending order of _user_name.
        loader.setSortOrder("_user_name ASC");
        return loader;
    }
}
