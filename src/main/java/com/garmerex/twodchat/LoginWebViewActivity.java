package com.garmerex.twodchat;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The site's login page. Once its cookie holds "_auth" the cookie is handed back under
 * AppConstants.COOKIE with RESULT_OK; leaving earlier gives RESULT_CANCELED.
 */
public class LoginWebViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String loginUrl = getString(R.string.host) + "member.php?mod=logging&action=login";
        WebView webView = new WebView(this);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                String cookie = CookieManager.getInstance().getCookie(loginUrl);
                if (cookie != null && cookie.contains("_auth")) {
                    setResult(RESULT_OK, new Intent().putExtra(AppConstants.COOKIE, cookie));
                    finish();
                }
            }
        });
        setContentView(webView);
        webView.loadUrl(loginUrl);
    }
}
