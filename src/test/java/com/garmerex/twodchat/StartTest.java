package com.garmerex.twodchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsToolbarUserStripChatListAndComposer() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        RecyclerView users = activity.findViewById(R.id.user_fragment);
        RecyclerView chat = activity.findViewById(R.id.chat_fragment);
        assertNotNull(users.getAdapter());
        assertNotNull(chat.getAdapter());
        EditText editor = activity.findViewById(R.id.editor);
        assertNotNull(editor);
        activity.finish();
    }
}
