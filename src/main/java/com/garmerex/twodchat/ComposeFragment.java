/*
 * Message composer panel driven by local broadcasts, which it only receives between onResume and
 * onPause. A hide action slides the panel off screen. Every other action first edits the editor or
 * the secret bar as needed, then slides the panel in and focuses the editor. The show action
 * matches no editing branch, so it only slides the panel in and focuses. The send button trims the
 * text, refuses empty or quote-only messages, and otherwise starts a SendMessageTask with the
 * trimmed text. The secret bar keeps a message id in secretId until it is tapped, which hides the
 * bar and clears the id.
 */
package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.TextView;

public class ComposeFragment extends Fragment {

    protected EditText editor;
    protected TextView secretView;
    protected String secretId;
    protected View secretContainer;
    protected View sendButton;
    private BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.garmerex.twodchat.HIDE".equals(action)) {
                animateSlide(false);
            } else {
                // Extras are read before branching. A missing id reads as 0 and missing strings
                // read as null.
                int pos = editor.getSelectionStart();
                int msgId = intent.getIntExtra("id", 0);
                String name = intent.getStringExtra("name");
                String text = intent.getStringExtra("text");
                if("com.garmerex.twodchat.INSERT".equals(action)) {
                    // Inserted text may hold a "][" marker that places the cursor between the
                    // brackets. For example, inserting "[b][/b]" at position 5 gives selIdx 2, so
                    // the cursor lands at 5+2+1=8, right after "[b]". Without a marker, the cursor
                    // goes after the inserted text.
                    int selIdx = text.indexOf("][");
                    editor.getText().insert(pos, text);
                    if(selIdx < 0) {
                        editor.setSelection(pos + text.length());
                    } else {
                        editor.setSelection(pos + selIdx + 1);
                    }
                }
                else if("com.garmerex.twodchat.SETTEXT".equals(action)) {
                    editor.setText(text);
                    editor.setSelection(text.length());
                }
                else if("com.garmerex.twodchat.PREFIX".equals(action)) {
                    editor.getText().insert(0, text);
                }
                else if("com.garmerex.twodchat.SECRET".equals(action)) {
                    showSecret(msgId, name);
                }
                else if("com.garmerex.twodchat.HIGHTLIGHT".equals(action)) {
                    insertMention(msgId, name);
                }
                else if("com.garmerex.twodchat.QUOTE".equals(action)) {
                    insertQuote(msgId, name);
                }
                animateSlide(true);
                editor.requestFocus();
            }
        }
    };
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_compose, container, false);
    }

    @Override
    public void onViewCreated(View v, Bundle saved) {
        super.onViewCreated(v, saved);
        secretContainer = v.findViewById(R.id.secret_container);
        secretContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                secretContainer.setVisibility(View.GONE);
                secretId = null;
            }
        });
        secretView = v.findViewById(R.id.secret);
        editor = v.findViewById(R.id.editor);
        sendButton = v.findViewById(R.id.sender);
        sendButton.setOnClickListener(sendClickListener);
        v.findViewById(R.id.smile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                (new SmileDialogFragment()).show(getFragmentManager(), null);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.garmerex.twodchat.SHOW");
        filter.addAction("com.garmerex.twodchat.HIDE");
        filter.addAction("com.garmerex.twodchat.SETTEXT");
        filter.addAction("com.garmerex.twodchat.INSERT");
        filter.addAction("com.garmerex.twodchat.PREFIX");
        filter.addAction("com.garmerex.twodchat.SECRET");
        filter.addAction("com.garmerex.twodchat.HIGHTLIGHT");
        filter.addAction("com.garmerex.twodchat.QUOTE");
        // Only these actions are delivered. Registering here and unregistering in onPause means
        // broadcasts sent while the fragment is paused are not received.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(receiver, filter);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(receiver);
    }

    protected View.OnClickListener sendClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String text = editor.getText().toString().trim();
            if(!text.isEmpty()) {
                // a message made only of quotes is not sent
                String rawText = text.replaceAll("\\{quote\\d+(,[^\\}]*)?\\}", "");
                // Example: "{quote12,hi} " becomes " " after removal, which trims to empty, so the
                // snackbar shows. The text that does get sent still contains its quote tokens.
                if(rawText.trim().isEmpty()) {
                    Snackbar.make(editor, R.string.no_quote_only, Snackbar.LENGTH_LONG).show();
                } else {
                    (new SendMessageTask(ComposeFragment.this)).execute(text);
                }
            }
        }
    };

    protected void showSecret(int messageId, String text) {
        Log.d("ChatComposeFragment", messageId + " --> " + text);
        // Id 0 is the default when a broadcast carries no id, and in that case the secret bar
        // stays as it was.
        if(messageId != 0) {
            secretContainer.setVisibility(View.VISIBLE);
            secretView.setText(text);
            secretId = String.valueOf(messageId);
        }
    }

    protected void insertMention(int msgId, String name) {
        // Example: id 7 and name "nick" insert "{@7,nick} " at the cursor, and the cursor then
        // moves past the trailing space.
        String syntax = "{@" + msgId + "," + name + "} ";
        int pos = editor.getSelectionStart();
        editor.getText().insert(pos, syntax);
        editor.setSelection(pos + syntax.length());
        editor.requestFocus();
    }

    protected void insertQuote(int msgId, String text) {
        // Unlike a mention, a quote replaces the whole editor content rather than inserting at the
        // cursor.
        String syntax = "{quote" + msgId + "," + text + "} ";
        editor.setText(syntax);
        editor.setSelection(syntax.length());
        editor.requestFocus();
    }

    protected void animateSlide(boolean show) {
        View rootView = getView();
        if(rootView != null) {
            if(show) {
                // Show returns the translation to 0, and hide moves the view down by its own
                // height. Both animations use an interpolator factor of 2.
                rootView.animate().translationY(0).setInterpolator(new DecelerateInterpolator(2)).start();
            } else {
                rootView.animate().translationY(rootView.getHeight()).setInterpolator(new AccelerateInterpolator(2)).start();
            }
        }
    }
}
