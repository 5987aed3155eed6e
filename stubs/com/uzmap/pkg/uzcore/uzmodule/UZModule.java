/*
 * Stand-in for the host engine's module base class (the engine can't be had here):
 * the engine makes each module with the web view whose page calls it.
 */
package com.uzmap.pkg.uzcore.uzmodule;

import android.app.Activity;

import com.uzmap.pkg.uzcore.UZWebView;

public class UZModule {

    private final UZWebView mWebView;

    public UZModule(UZWebView webView) {
        mWebView = webView;
    }

    /** The Activity that the module's web view lives in. */
    public Activity getContext() {
        return (Activity) mWebView.getContext();
    }
}
