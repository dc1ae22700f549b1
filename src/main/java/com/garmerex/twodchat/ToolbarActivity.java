/*
 * Base activity that installs the layout's R.id.toolbar as the action bar, with an up arrow that
 * finishes the activity. A tap on the toolbar sends a local ACTION_TOPPABLE broadcast. Subclass
 * layouts must contain a view with that id, or the click-listener call fails on null.
 */
package com.garmerex.twodchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

public abstract class ToolbarActivity extends AppCompatActivity {

    protected Toolbar toolbar;

    @Override
    protected void onPostCreate(@Nullable Bundle savedInstanceState) {
        // onPostCreate runs after the subclass's onCreate has set the content view, so the toolbar
        // can be found here.
        super.onPostCreate(savedInstanceState);

        toolbar = findViewById(R.id.toolbar);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Local broadcasts reach only receivers registered in this app's process.
                LocalBroadcastManager.getInstance(view.getContext())
                        .sendBroadcast(new Intent("com.garmerex.twodchat.ACTION_TOPPABLE"));
            }
        });

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home button simply finishes, which returns to whatever activity is below on the
            // back stack.
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
