/*
 * Lets page JavaScript in a WebView show Android toast messages, short or long, using the
 * WebView's own context.
 */
package com.norteren.ab;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.Toast;

public class JSToast {
    private final WebView webView;

    public JSToast(WebView webview) {
        this.webView = webview;
    }

    /**
     * Only methods carrying this annotation can be called from page JavaScript.
     */
    @JavascriptInterface
    public void show( String msg ) {
        Toast.makeText( webView.getContext(), msg, Toast.LENGTH_SHORT ).show();
    }

    @JavascriptInterface
    public void showLong( String msg ) {
        Toast.makeText( webView.getContext(), msg, Toast.LENGTH_LONG ).show();
    }
}
