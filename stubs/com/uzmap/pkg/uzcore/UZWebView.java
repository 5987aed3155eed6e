/*
 * Stand-in for the host engine's web view (the engine can't be had here):
 * a plain WebView on the Activity that shows the app's page.
 */
package com.uzmap.pkg.uzcore;

import android.app.Activity;
import android.webkit.WebView;

public class UZWebView extends WebView {

    public UZWebView(Activity activity) {
        super(activity);
    }
}
