/*
 * Dialog for one online user. newInstance stores the user id in the arguments. onCreateDialog
 * builds an AlertDialog from the dialog_user layout with Secret, Highlight and Dismiss buttons.
 * onStart looks up the inflated views and starts a loader that queries the _online_user row with
 * that _id. The loaded row fills the avatar, name and real name, and stores userName. Secret and
 * Highlight send local broadcasts carrying the id and name, but only after a non-empty userName
 * has loaded. Both buttons are hidden when the row belongs to the current user.
 */
package com.garmerex.twodchat;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatDialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class UserDialogFragment extends AppCompatDialogFragment {

    /**
     * Null until the loader delivers a row. The button handlers check it.
     */
    String userName;
    /**
     * Set when the loader is created. The broadcasts read the id from the arguments instead.
     */
    int userId;

    public static UserDialogFragment newInstance(int userId) {
        Bundle args = new Bundle();
        args.putInt("userid", userId);
        UserDialogFragment fragment = new UserDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());

        // Passing a layout resource means its views exist only once the dialog is shown, so they
        // are looked up in onStart.
        builder.setView(R.layout.dialog_user);
        builder.setPositiveButton(R.string.secret, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // A tap before the user row has loaded, or with an empty name, does nothing except
                // close the dialog.
                if (UserDialogFragment.this.userName != null && !userName.isEmpty()) {
                    Intent intent = new Intent("com.garmerex.twodchat.SECRET");

                    intent.putExtra("id", getArguments().getInt("userid"));
                    intent.putExtra("name", userName);

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
        builder.setNeutralButton(R.string.highlight, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (UserDialogFragment.this.userName != null && !userName.isEmpty()) {
                    // Receivers must register this exact action string to get highlight requests.
                    Intent intent = new Intent("com.garmerex.twodchat.HIGHTLIGHT");

                    intent.putExtra("id", getArguments().getInt("userid"));
                    intent.putExtra("name", userName);

                    LocalBroadcastManager.getInstance(getContext()).sendBroadcast(intent);
                }
            }
        });
        // A null listener means the button only closes the dialog.
        builder.setNegativeButton(R.string.dismiss, null);

        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        final ImageView avatar = dialog.findViewById(R.id.avatar);
        final TextView title = dialog.findViewById(R.id.title);
        final TextView subtitle = dialog.findViewById(R.id.subtitle);

        // Loader id 0 is reused on later onStart calls, and the existing loader's data is
        // delivered again.
        getLoaderManager().initLoader(0, getArguments(), new LoaderManager.LoaderCallbacks<Cursor>() {
            @Override
            public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                userId = args.getInt("userid");
                CursorLoader loader = new CursorLoader(getContext());

                loader.setUri(GateProvider.getTableUri("_online_user"));
                // The id is bound as a selection argument, so only the row with this _id is
                // returned.
                loader.setSelection("_id=?");
                loader.setSelectionArgs(new String[] { String.valueOf(userId) });

                return loader;
            }

            @Override
            public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                // A CursorLoader delivers a fresh cursor when the table changes, so the views and
                // userName are updated from the latest row.
                bindUser(loader, cursor);
            }

            @Override
            public void onLoaderReset(Loader<Cursor> loader) {

            }

            public void bindUser(Loader<Cursor> loader, Cursor cursor) {
                // A null or empty cursor leaves the views as inflated and userName unchanged.
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String imagePath = cursor.getString(cursor.getColumnIndex("_user_avatar_url"));

                        // A null avatar URL skips the load and leaves the layout's default image.
                        if (imagePath != null) {
                            Picasso.with(getContext()).load(imagePath).placeholder(R.drawable.darkgray_empty).into(avatar);
                        }
                        userName = cursor.getString(cursor.getColumnIndex("_user_name"));
                        title.setText(userName);

                        String realName = cursor.getString(cursor.getColumnIndex("_user_realname"));

                        // The real-name line is shown only when the value is non-empty.
                        if (realName != null && !realName.isEmpty()) {
                            subtitle.setText(realName);
                            subtitle.setVisibility(View.VISIBLE);
                        } else {
                            subtitle.setVisibility(View.GONE);
                        }

                        int self = cursor.getInt(cursor.getColumnIndex("_self"));

                        // A positive _self marks the current user's own entry.
                        if (self > 0) {
                            // user selected self, no secrets or highlighting to be done
                            AlertDialog dialog = (AlertDialog) getDialog();

                            dialog.getButton(Dialog.BUTTON_POSITIVE).setVisibility(View.GONE);
                            dialog.getButton(Dialog.BUTTON_NEUTRAL).setVisibility(View.GONE);
                        }
                    }
                }
            }
        });
    }
}
