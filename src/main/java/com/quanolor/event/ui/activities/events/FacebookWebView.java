package com.quanolor.event.ui.activities.events;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanolor.event.R;

public class FacebookWebView extends Activity {

    public static final String KEY_UID = "uid";
    WebView webView;
    long uid;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.facebook_webview);
        // getExtras() must be non-null, so the activity has to be started with extras; a bundle
        // without KEY_UID reads as 0.
        uid = getIntent().getExtras().getLong(KEY_UID);
        webView = (WebView) findViewById(R.id.fb_webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new CustomWebView());
        String access_key = getString(R.string.access_key);
        // The id goes into the to parameter, so the request names that single user, and the
        // redirect_uri is the value the client below waits for.
        String request =
                "https://m.facebook.com/dialog/apprequests?app_id=" +access_key+"&redirect_uri=fbconnect://success" + "&message=Invitation&to=" + Long.toString(uid) + "&display=touch";
        webView.loadUrl(request);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
    }

    private class CustomWebView extends WebViewClient {



        /**
         * The dialog's redirect to fbconnect://success, after a send or a cancel, closes the
         * screen. Returning true after loadUrl keeps every other followed link inside this WebView
         * instead of handing it to an outside browser.
         */
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith("fbconnect://success")) {
                finish();
                return true;
            }
            view.loadUrl(url);

            return true;
        }


        @SuppressLint("NewApi")
        public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {

            return super.shouldOverrideKeyEvent(view, event);
        }
    }
}
