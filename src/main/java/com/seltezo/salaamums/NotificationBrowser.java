/*
 * Shows one notification: the browser screen as BrowserApp sets it up, then sent to the inbox's
 * read page for the id in the intent's "noti_id" extra.
 */
package com.seltezo.salaamums;

import android.os.Bundle;
import android.webkit.WebView;

public class NotificationBrowser extends BrowserApp {
    String inboxurl="http://notify.vendor.example/";    // notification inbox, as SplashService polls it

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // open the notification sent via the intent
        WebView webview = findViewById(R.id.webView);
        webview.loadUrl(inboxurl+"Notifications/Read/"+getIntent().getStringExtra("noti_id"));
    }
}
