/*
 * Lets page JavaScript set flags on the hosting activity's window.
 */
package com.norteren.ab;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSWindow {
    private WebView webView;

    public JSWindow(WebView webview) {
        this.webView = webview;
    }

    @JavascriptInterface
    public void setFlags ( final int flags, final int mask ) {
        // Interface calls arrive on a background thread, so the window change is posted to the
        // WebView's UI thread.
        webView.post(new Runnable() {
            public void run() {
                Activity act = Utils.toActivity(webView.getContext());
                // When the context does not resolve to an activity, the call does nothing.
                if ( act != null )
                    act.getWindow().setFlags(flags,mask);
            }
        });
    }
}
