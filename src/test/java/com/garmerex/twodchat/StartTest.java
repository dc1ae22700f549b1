package com.garmerex.twodchat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import android.support.v7.widget.RecyclerView;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherShowsToolbarUserStripChatListAndComposer() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();

        assertSame(activity.findViewById(R.id.toolbar), activity.toolbar);
        assertNotNull(activity.getSupportActionBar());
        RecyclerView users = activity.findViewById(R.id.user_fragment);
        RecyclerView chat = activity.findViewById(R.id.chat_fragment);
        assertNotNull(users.getAdapter());
        assertNotNull(chat.getAdapter());
        EditText editor = activity.findViewById(R.id.editor);
        assertNotNull(editor);
        // closed as a user would, so its receivers and snackbar are gone before the next test
        controller.pause().stop().destroy();
    }
}
