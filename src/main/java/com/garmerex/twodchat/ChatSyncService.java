package com.garmerex.twodchat;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.select.Elements;

/**
 * Activity that runs the background sync loop and parses the server's chat HTML into the _chat and
 * _online_user tables.
 */
public class ChatSyncService extends LoginActivity implements FailureSource {

    /**
     * URI for accessing the chat content.
     */
	protected Uri chatUri;

    /**
     * Thread doing the sync calls.
     */
	private Thread syncThread;

    /**
     * Stop request for the sync thread, set when the activity pauses.
     */
	boolean stopRequested;

    /**
     * URI for accessing the users content.
     */
	protected Uri onlineUri;

    /**
     * Request to load older chat messages on the next sync.
     */
	boolean forceFullSync = false;

    /**
     * An object used to wake up the sync thread.
     */
	protected final Object syncLock = new Object();
	private BroadcastReceiver syncReceiver = new ForceSyncReceiver(this);
	/**
	 * Each handler keeps this activity to parse responses and reach the content resolver.
	 */
	private ResponseCallback initCallback = new InitialChatHandler(this);
	private ResponseCallback newMsgCallback = new NewMessagesHandler(this);
	private ResponseCallback oldMsgCallback = new OldMessagesHandler(this);

    /* (non-Javadoc)
     * @see com.garmerex.twodchat.LoginActivity#onCreate(android.os.Bundle)
     */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		chatUri = GateProvider.getTableUri("_chat");
		onlineUri = GateProvider.getTableUri("_online_user");

		// Both tables are emptied on every creation, so the first sync pass finds _chat empty and
		// asks for the initial chat.
		this.getContentResolver().delete(chatUri, null, null);
		this.getContentResolver().delete(onlineUri, null, null);
	}

	/* (non-Javadoc)
	 * @see com.garmerex.twodchat.LoginActivity#onResume()
	 */
	@Override
	protected void onResume() {
		super.onResume();
		startSyncThread();
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.garmerex.twodchat.FORCE_SYNC");
		intentFilter.addAction("com.garmerex.twodchat.FORCE_SYNC_OLDER");

		LocalBroadcastManager
			.getInstance(this)
			.registerReceiver(syncReceiver, intentFilter);
	}
	
	/* (non-Javadoc)
	 * @see com.garmerex.twodchat.LoginActivity#onPause()
	 */
	@Override
	protected void onPause() {
		super.onPause();

		LocalBroadcastManager
			.getInstance(this)
			.unregisterReceiver(syncReceiver);
		
        // The flag is set before the notify so the woken loop sees it and exits instead of syncing
        // again.
        stopRequested = true;

        synchronized (syncLock) {
			syncLock.notify();
		}
        
        if(syncThread != null && syncThread.isAlive()) {
			// An interrupt ends a pending or later wait with InterruptedException, even if the
			// notify came too early to be seen.
			syncThread.interrupt();
        }
        // Cleared so the next startSyncThread always builds a new thread.
        syncThread = null;
	}
	
	/* (non-Javadoc)
	 * @see com.garmerex.twodchat.LoginActivity#reconnect()
	 */
	@Override
	protected void reconnect() {
		super.reconnect();
		// The loop ends itself after a login failure, so it is started again here.
		startSyncThread();
	}
	
 	private void startSyncThread() {
		// Create only one sync thread if it's not exists
        if(syncThread == null || !syncThread.isAlive()) {
            // Only a newly started thread clears the stop flag.
            stopRequested = false;
            
            syncThread = new Thread(new SyncRunnable(this));
            syncThread.setPriority(Thread.NORM_PRIORITY - 1); // lower the thread priority a bit
            syncThread.start();
        }
        
        // If the thread waiting for the timer then wake up it
		synchronized (syncLock) {
			// Wakes a waiting thread so a resume syncs at once rather than after the rest of the
			// 10 second wait.
			syncLock.notify();			
		}
 	}

 	/**
     * Entry point for the initial chat.
     */
	final void requestInitialChat() {
		new RequestBuilder()
			.setUrl(
				new UrlBuilder(getApplicationContext())
					.baseUrlFromResource(R.string.host)
					.appendPaths("plugin.php")
					.appendQueryParams("id", "th_chat:newinit")
					.toUrl())
			.setCookie(getCookie(getBaseContext()))
			.setCallback(initCallback)
			.executeGet();
	}

    /**
     * Entry point for delta chat entries.
     *
     * @param lastMessageId
     * @param userIdList
     */
    void requestNewMessages(int lastMessageId, String userIdList) {
		new RequestBuilder()
			.setUrl(
				new UrlBuilder(getApplicationContext())
					.baseUrlFromResource(R.string.host)
					.appendPaths("plugin.php")
					.appendQueryParams("id", "th_chat:new")
					.toUrl())
			.setCookie(getCookie(getBaseContext()))
			.setParams("lastid", String.valueOf(lastMessageId), "ol_uids", userIdList)
			.setCallback(newMsgCallback)
			.executePost();
	}

    /**
     * Entry point for old chat content.
     *
     * @param firstMessageId
     */
    void requestOldMessages(int firstMessageId) {
		new RequestBuilder()
			.setUrl(
				new UrlBuilder(getApplicationContext())
					.baseUrlFromResource(R.string.host)
					.appendPaths("plugin.php")
					.appendQueryParams("id", "th_chat:old")
					.toUrl())
			.setCookie(getCookie(getBaseContext()))
			.setParams("oldestid", String.valueOf(firstMessageId))
			.setCallback(oldMsgCallback)
			.executePost();
	}

	 /**
     * Parse the chat content and add every message into the content provider.
     *
     * @param uri
     * @param html
     */
    protected void parseChatHtml(Uri uri, String html) {
		// Null or empty HTML inserts nothing.
		if(html == null || html.isEmpty()) {
			return;
		}

		Pattern pat_uname = Pattern.compile("nzuname_(\\d*)");
		Pattern pat_urlname = Pattern.compile("nzTouid\\((\\d*)\\)");
		Pattern pat_urlname2 = Pattern.compile("space-uid-(\\d*).html");

		// The rows come as table-row fragments; wrapping them in a table keeps their row structure
		// when Jsoup parses them.
		Document doc = Jsoup.parse("<html><table>" + html + "</table></html>");
		Elements nzchatrows = doc.getElementsByClass("nzchatrow");

		for (Element _rows : nzchatrows) {

			ContentValues values = new ContentValues();

			// Avatar
			Elements profileImg = _rows.getElementsByClass("nzchatavatar");
			if(profileImg.size() > 0) {
				values.put("_user_avatar_url", profileImg.first().attr("src"));
			}

			// Realname, color, time
			//
			// nzuname contains two tags and one extra plain text.
			// font with or without color
			// nz-time
			//
			Elements uname = _rows.getElementsByAttributeValueStarting("class", "nzuname_");
			if(uname.size() > 0) {
				Element user = uname.first();

				// Realname
				Matcher mat = pat_uname.matcher(user.className());
				if(mat.find()) {
					// A class "nzuname_15" gives user id "15".
					values.put("_user_id", mat.group(1));
				}
				values.put("_user_name", user.text());

				// Color
				if(user.childNodeSize() > 0) {
					Node color = user.childNodes().get(0);
					// Without a color attribute no _user_color is stored; an unparsable value
					// stores black.
					if(color.hasAttr("color")) {
						try {
							values.put("_user_color", Color.parseColor(color.attr("color")));
						} catch (Exception e) {
							// If color is invalid default it to black
							values.put("_user_color", Color.BLACK);
						}
					}
				}

				// I know this is pretty ugly but currently the time is a parent's sibling...
				values.put("_timestamp", user.parent().nextElementSibling().text());
			}

			// Message and quote
			Elements nzchat_message = _rows.getElementsByClass("nzchat_content");
			// Skip the message part if the content element is missing
			if(nzchat_message.size() > 0){
				Element msg = nzchat_message.first();

				for (Element _img : msg.getElementsByTag("img")) {
					String url = _img.attr("src");

					// Try to get absolute path for a relative src or update the thumbnail service
					if(url != null && !url.isEmpty() && !url.startsWith("data:image")) {
						// Empty sources and data: URIs are left unchanged. Relative sources get
						// the site root; absolute ones go through the thumbnail service only when
						// that preference is on.
						if(!url.startsWith("http")) {
							_img.attr("src", "http://2d-gate.org/" + url);
						} else if(PreferenceManager
								.getDefaultSharedPreferences(getBaseContext())
								.getBoolean(getString(R.string.key_preference_thumbnail_service), false)) {
							
							try {
								// UTF-8 is always supported, so this catch is not reached and src
								// stays unchanged.
								_img.attr("src", "http://thumbnail.2d-gate.org/?w=200&src=" + URLEncoder.encode(url, "UTF-8"));
							} catch (UnsupportedEncodingException e) {
							}
						}
					}
				}
				
				for (Element _link : msg.getElementsByTag("a")) {
					String link = _link.attr("href");
					
					// Any href not starting with http, including an empty one, gets the site root
					// prefixed.
					if(!link.startsWith("http")) {
						_link.attr("href", "http://2d-gate.org/" + link);
					}
				}

				// id
				String _value = msg
						.id()
						.replace("nzchatcontent", "");
				// An id "nzchatcontent987" gives 987. A row without the suffix is skipped and
				// nothing is inserted for it; a non-numeric suffix makes parseInt throw.
				if(_value.isEmpty()) {
					continue;
				}
				values.put("_id", Integer.parseInt(_value));

				// Quote
				Elements quote = msg.getElementsByTag("q");
				String strQuote = "";
				if(quote.size() > 0) {
					// The quote HTML is taken first, so it lands in _chat_quote and is not
					// repeated in _chat_msg; "{//}" becomes <br> here but is dropped from the
					// message.
					strQuote = quote
							.first()
							.outerHtml()
							.replaceAll("\\{//\\}", "<br>");
					
					// Must come after outerHtml and before msg.html() reads the message.
					quote.first().remove();
				}
				values.put("_chat_quote", strQuote);

				// msg
				values.put("_chat_msg", msg.html().replaceAll("\\{//\\}", ""));

			    // Secret words
				Elements myuid = msg
						.previousElementSibling()
						.getElementsByTag("a");
			    
			    // The link sits in the element before the content. "nzTouid(42)" in onclick gives
			    // 42 with the row's own user name; otherwise "space-uid-42.html" in href gives 42
			    // with the link text.
			    if(myuid.size() > 0) {
					Element a = myuid.first();
			    	
			    	if(a.hasAttr("onclick")) {
						Matcher mat = pat_urlname.matcher(a.attr("onclick"));
						if(mat.find()) {
							values.put("_chat_secret_id", mat.group(1));
							values.put("_chat_secret_name", values.getAsString("_user_name"));
						}
			    	} else {
			    		Matcher mat = pat_urlname2.matcher(a.attr("href"));
			    		if(mat.find()) {
							values.put("_chat_secret_id", mat.group(1));
							values.put("_chat_secret_name", a.text());
			    		}
			    	}
			    }
			}
			
			// Self message
			int selfMessages = _rows.getElementsByAttributeValueStarting("onClick", "nzchatmessage_insert").size();
			// A row offering the nzchatmessage_insert action is another user's message, so it gets
			// _self 0.
			values.put("_self", (selfMessages > 0 ? 0 : 1));

			// Count the app's OS and user agent markers
			int ua = 0;
			for (Element _sprite : _rows.getElementsByClass("sprite")) {
				if(_sprite.hasClass("os-_android") || _sprite.hasClass("ua-_2d_gate")) {
					++ua;
				}
			}
			// A sprite with either class counts once: an Android marker plus an app marker gives
			// 2, stored as 1; a single marker gives 0.
			values.put("_chat_ua_app", ua / 2);

			Log.d("ChatSyncService", "CHAT " + values);
			// One insert per row, also for rows that have no content element.
			getContentResolver().insert(uri, values);
		}
	}
	 
	/**
	 * Update the true name for the given content.
	 *
	 * @param uri
	 * @param html
	 */
	protected void updateOnlineRealnames(Uri uri, String html) {
		if(html == null || html.isEmpty()) {
			return;
		}

		// Captures the number between nzolpro_ and _menu.
		Pattern pat_uname = Pattern.compile("nzolpro_(\\d*)_menu");

		Document doc = Jsoup.parse("<html><table>" + html + "</table></html>");
		Elements nzchatrows = doc.getElementsByAttributeValueStarting("id", "nzolpro_");

		for (Element _rows : nzchatrows) {
			// nzolpro_1369527490_menu

			// Realname
			Matcher mat = pat_uname.matcher(_rows.id());
			if(mat.find()) {
				String id = mat.group(1);
				
				Elements uname = _rows.getElementsByClass("nzca");
				if(uname.size() > 0) {
					String name = uname.first().text();
					ContentValues values = new ContentValues();
					values.put("_user_realname", name);
					// Only updates rows already present; users without a row or without an nzca
					// element are left as they are.
					getContentResolver().update(uri, values, "_id=?", new String[] { id });
				}
			}
		}
	}

	 /**
	 * Parse the online users' content.
	 *
	 * @param uri
	 * @param html
	 */
	protected void parseOnlineUsers(Uri uri, String html) {
		if(html == null || html.isEmpty()) {
			return;
		}

		Document doc = Jsoup.parse("<html><table>" + html + "</table></html>");
		// Each li is one user and is inserted even without an nzolpro_ element, in which case only
		// the avatar is set.
		Elements nzchatrows = doc.getElementsByTag("li");
		
		for (Element _rows : nzchatrows) {
			boolean self = _rows.hasClass("nzol_self");

			ContentValues values = new ContentValues();
			
			// Avatar
			Elements profileImg = _rows.getElementsByTag("img");
			if(profileImg.size() > 0) {
				values.put("_user_avatar_url", profileImg.first().attr("src"));
			}

			// ID, realname, color
			Elements uname = _rows.getElementsByAttributeValueStarting("id", "nzolpro_");
			if(uname.size() > 0) {
				Element user = uname.first();
				// "nzolpro_17" gives _id 17; a non-numeric rest makes parseInt throw.
				values.put("_id", Integer.parseInt(user.id().replace("nzolpro_", "")));
				values.put("_user_name", user.text());
				// _self is set only when the id element exists.
				values.put("_self", (self ? 1 : 0));

				// Color
				Elements colors = user.getElementsByTag("font");
				if(colors.size() > 0) {
					Element color = colors.get(0);
					if(color.hasAttr("color")) {
						try {
							values.put("_user_color", Color.parseColor(color.attr("color")));
						} catch (Exception e) {
							// If we can't parse the color just refresh it with black
							values.put("_user_color", Color.BLACK);
						}
					}
				}
			}
			
			getContentResolver().insert(uri, values);
		}
	}

}
