/*
 * The screen loads the "url" extra into a WebView with JavaScript on and watches each page load.
 * Only the first load of a TwitterSharing.CALL_BACK address is taken over: its oauth_verifier goes
 * to requestAccessToken and the screen closes. The answered flag guarantees that TwitterSharing
 * hears one result per screen, whether from the callback or from the null sent in onDestroy.
 */
package com.quanolor.event.tw;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.quanolor.event.R;

/**
 * Shows Twitter's authorization page from the "url" extra. When the page redirects to
 * TwitterSharing.CALL_BACK, the oauth_verifier of that address finishes the login; leaving the
 * screen any other way reports a cancelled login.
 */
public class TwitterLoginScreen extends Activity {

    /**
     * Set by the first answer call, so the null from onDestroy after a callback finish() is
     * dropped.
     */
    private boolean answered;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.twitter_login);

        WebView webView = (WebView) findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.startsWith(TwitterSharing.CALL_BACK)) {
                    // A denied request has no verifier, which TwitterSharing takes as a failure.
                    answer(Uri.parse(url).getQueryParameter("oauth_verifier"));
                    finish();
                    return true;
                }
                // Every other address, including Twitter's own pages, is left for the WebView to
                // load itself.
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
    }

    @Override
    protected void onDestroy() {
        // Back or any other way out without the callback counts as a cancel.
        if (isFinishing()) {
            // A destroy that is not a finish, such as a rotation, reports nothing, so the login
            // stays open.
            answer(null);
        }
        super.onDestroy();
    }

    /**
     * Passes the verifier, or null for a cancel, to TwitterSharing once.
     */
    private void answer(String verifier) {
        if (!answered) {
            answered = true;
            TwitterSharing.getInstance().requestAccessToken(verifier);
        }
    }
}
