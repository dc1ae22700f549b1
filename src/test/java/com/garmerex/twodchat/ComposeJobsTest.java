package com.garmerex.twodchat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.MatrixCursor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.text.style.StrikethroughSpan;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Jobs 8 to 14: composing, sending and what a user does with the rows, from the launcher activity. */
@RunWith(RobolectricTestRunner.class)
public class ComposeJobsTest extends SiteTestBase {

    EditText editor;
    RecyclerView chat;

    void start(int rows) throws Exception {
        login("alice");
        launch();
        editor = activity.findViewById(R.id.editor);
        chat = list(R.id.chat_fragment);
        await(() -> chat.getAdapter().getItemCount() == rows && refresh != null
                && !refresh.getBooleanExtra("syncing", true));
    }

    void send(String text) {
        editor.setText(text);
        activity.findViewById(R.id.sender).performClick();
    }

    /** Whether that user's first sync brings the text. */
    static boolean reaches(String name, String text) throws Exception {
        return request("x_auth=" + name, "plugin.php?id=th_chat:newinit", null).contains(text);
    }

    String secretPanel() {
        return activity.findViewById(R.id.secret_container).getVisibility() == View.VISIBLE
                ? ((TextView) activity.findViewById(R.id.secret)).getText().toString() : null;
    }

    /** Taps the avatar of that row and returns the menu it pops up. */
    Menu avatarMenu(int position) throws Exception {
        row(chat, position).findViewById(R.id.avatar).performClick();
        return ShadowPopupMenu.getLatestPopupMenu().getMenu();
    }

    @Test
    public void sendPostsTheTextClearsTheEditorAndShowsItAfterTheSync() throws Exception {
        start(0);
        send("hello world");
        await(() -> chat.getAdapter().getItemCount() == 1);
        assertEquals("", editor.getText().toString());
        assertEquals("hello world", text(chat, 0, R.id.msg));
    }

    @Test
    public void blankOrQuoteOnlyTextIsNotSentAndARefusalKeepsTheText() throws Exception {
        start(0);
        send("   ");
        send("{quote12,x} ");
        await(() -> shows(activity.getString(R.string.no_quote_only)));
        assertNull(ShadowDialog.getLatestDialog());

        LoginActivity.saveCookie(activity, "");
        send("refused");
        await(() -> shows("Please log in first"));
        assertEquals("refused", editor.getText().toString());
    }

    @Test
    public void smileDialogShowsTheSmileysAndInsertsTheTappedOneAtTheCaret() throws Exception {
        start(0);
        editor.setText("ab");
        editor.setSelection(1);
        activity.findViewById(R.id.smile).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        RecyclerView grid = (RecyclerView) find(dialog.getWindow().getDecorView(), v -> v instanceof RecyclerView);
        assertEquals(activity.getResources().getStringArray(R.array.values_smiles).length,
                grid.getAdapter().getItemCount());
        View laugh = row(grid, 1);
        await(() -> ((ImageView) laugh.findViewById(R.id.smile)).getDrawable() != null);
        laugh.performClick();
        await(() -> !dialog.isShowing() && "a:laugh:b".equals(editor.getText().toString()));
    }

    @Test
    public void messagesShowTheirImagesCappedAvatarsAndTappableLinks() throws Exception {
        post("bob", "[img]http://thumbnail.2d-gate.org/?w=300&src=http://2d-gate.org/avatar/101.png[/img]", "");
        post("bob", "[url]http://2d-gate.org/forum.php[/url]", "");
        start(2);
        TextView image = row(chat, 1).findViewById(R.id.msg);
        await(() -> !((Spanned) image.getText()).getSpans(0, image.length(), ImageSpan.class)[0].getDrawable()
                .getBounds().isEmpty());
        int side = (int) (150 * activity.getResources().getDisplayMetrics().density);
        assertEquals(new Rect(0, 0, side, side),
                ((Spanned) image.getText()).getSpans(0, image.length(), ImageSpan.class)[0].getDrawable().getBounds());

        ImageView avatar = row(chat, 0).findViewById(R.id.avatar);
        await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth() == 48);
        TextView link = row(chat, 0).findViewById(R.id.msg);
        float x = link.getTotalPaddingLeft() + 1;
        float y = link.getTotalPaddingTop() + 1;
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        link.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("http://2d-gate.org/forum.php", shadowOf(activity).getNextStartedActivity().getDataString());

        // the row bound again to a message whose sender has no avatar shows the placeholder
        MatrixCursor noAvatar = new MatrixCursor(new String[] {"_id", "_user_avatar_url", "_chat_msg", "_timestamp",
                "_user_id", "_user_name", "_chat_secret_id", "_chat_secret_name", "_chat_ua_app", "_chat_quote"});
        noAvatar.addRow(new Object[] {9, null, "hi", "10:00", "103", "eve", null, null, 0, null});
        noAvatar.moveToFirst();
        ((ChatAdapter) chat.getAdapter()).bindViewHolder(chat.findContainingViewHolder(avatar), noAvatar);
        assertEquals(R.drawable.darkgray_empty, shadowOf(avatar.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void secretRowsAreTitledAndTintedAndAppUsersNamesColoured() throws Exception {
        request("x_auth=alice", "plugin.php?id=th_chat:new", "lastid=0&ol_uids=");
        post("bob", "psst", "");
        post("bob", "for alice", "101");
        post("alice", "for bob", "102");
        start(3);
        send("from the app");
        await(() -> chat.getAdapter().getItemCount() == 4);
        int secret = ContextCompat.getColor(activity, R.color.colorBubbleSecret);
        assertEquals("to bob", text(chat, 1, R.id.title));
        assertEquals(new PorterDuffColorFilter(secret, PorterDuff.Mode.SRC_IN),
                row(chat, 1).findViewById(R.id.msg_container).getBackground().getColorFilter());
        assertEquals("bob from", text(chat, 2, R.id.title));
        assertEquals(ContextCompat.getColor(activity, R.color.colorUserAgentApp),
                ((TextView) row(chat, 0).findViewById(R.id.title)).getCurrentTextColor());
        assertEquals(ContextCompat.getColor(activity, R.color.colorUserAgentNormal),
                ((TextView) row(chat, 3).findViewById(R.id.title)).getCurrentTextColor());
    }

    @Test
    public void strikeTagsStrikeAllTheTextBetweenThem() {
        StrikethroughTagHandler handler = new StrikethroughTagHandler();
        for (String text : new String[] {"abc", "x"}) {
            SpannableStringBuilder out = new SpannableStringBuilder("-");
            handler.handleTag(true, "s", out, null);
            out.append(text);
            handler.handleTag(false, "s", out, null);
            StrikethroughSpan[] spans = out.getSpans(0, out.length(), StrikethroughSpan.class);
            assertEquals(1, spans.length);
            assertEquals(1, out.getSpanStart(spans[0]));
            assertEquals(out.length(), out.getSpanEnd(spans[0]));
        }
    }

    @Test
    public void tappingARowShowsItsQuoteUntilItOrAnotherRowIsTapped() throws Exception {
        post("bob", "original", "");
        post("carol", "{quote1,bob} reply", "");
        start(2);
        View quote = row(chat, 0).findViewById(R.id.quote_container);
        row(chat, 0).performClick();
        await(() -> quote.getVisibility() == View.VISIBLE);
        assertEquals("bob: original", text(chat, 0, R.id.quote));
        row(chat, 1).performClick();
        await(() -> quote.getVisibility() == View.GONE);
        row(chat, 0).performClick();
        await(() -> quote.getVisibility() == View.VISIBLE);
        row(chat, 0).performClick();
        await(() -> quote.getVisibility() == View.GONE);
    }

    @Test
    public void avatarMenuQuotesMentionsAndWhispersToOthersOnly() throws Exception {
        request("x_auth=carol", "plugin.php?id=th_chat:new", "lastid=0&ol_uids=");
        post("bob", "hi alice", "");
        start(1);
        Menu menu = avatarMenu(0);
        assertEquals(3, menu.size());
        menu.performIdentifierAction(R.id.action_quote, 0);
        await(() -> "{quote1,bob} ".equals(editor.getText().toString()));
        avatarMenu(0).performIdentifierAction(R.id.action_highlight, 0);
        await(() -> "{quote1,bob} {@102,bob} ".equals(editor.getText().toString()));
        avatarMenu(0).performIdentifierAction(R.id.action_secret, 0);
        await(() -> "bob".equals(secretPanel()));

        send("psst");
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertTrue(reaches("bob", "psst"));
        assertFalse(reaches("carol", "psst"));

        activity.findViewById(R.id.secret_container).performClick();
        assertNull(secretPanel());
        menu = avatarMenu(0);
        assertEquals(1, menu.size());
        menu.performIdentifierAction(R.id.action_quote, 0);
        await(() -> "bob".equals(secretPanel()));
        assertEquals("{quote2,alice} ", editor.getText().toString());
    }

    @Test
    public void tappingTheSecretPanelMakesTheNextMessagePublic() throws Exception {
        post("bob", "hi alice", "");
        start(1);
        avatarMenu(0).performIdentifierAction(R.id.action_secret, 0);
        await(() -> "bob".equals(secretPanel()));
        activity.findViewById(R.id.secret_container).performClick();
        assertNull(secretPanel());
        send("for everyone");
        await(() -> chat.getAdapter().getItemCount() == 2);
        assertTrue(reaches("carol", "for everyone"));
    }

    /** Taps that user in the strip and returns the dialog once it shows the user's name. */
    AlertDialog userDialog(int position, String name) throws Exception {
        row(list(R.id.user_fragment), position).performClick();
        await(() -> ShadowDialog.getLatestDialog() != null
                && name.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.title)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void userDialogShowsTheUserAndOffersSecretAndHighlightForOthers() throws Exception {
        request("x_auth=bob; realname=Bob Builder", "plugin.php?id=th_chat:new", "lastid=0&ol_uids=");
        start(0);
        await(() -> list(R.id.user_fragment).getAdapter().getItemCount() == 2);
        AlertDialog dialog = userDialog(1, "bob");
        assertEquals("Bob Builder", ((TextView) dialog.findViewById(R.id.subtitle)).getText().toString());
        await(() -> ((ImageView) dialog.findViewById(R.id.avatar)).getDrawable() instanceof BitmapDrawable);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> "bob".equals(secretPanel()));
        userDialog(1, "bob").getButton(Dialog.BUTTON_NEUTRAL).performClick();
        await(() -> "{@101,bob} ".equals(editor.getText().toString()));

        AlertDialog self = userDialog(0, "alice");
        assertEquals(View.GONE, self.findViewById(R.id.subtitle).getVisibility());
        assertEquals(View.GONE, self.getButton(Dialog.BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, self.getButton(Dialog.BUTTON_NEUTRAL).getVisibility());
    }
}
