/*
 * Gives page JavaScript control of the device vibrator; the service is looked up once from the
 * WebView's context at construction and reused by both calls.
 */
package com.norteren.ab;

import android.content.Context;
import android.os.Vibrator;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSVibrator {
    private WebView webView;
    private Vibrator vibrator;

    public JSVibrator(WebView webview) {
        this.webView = webview;
        vibrator = (Vibrator)webview.getContext().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @JavascriptInterface
    public void vibrate ( long millis ) {
        vibrator.vibrate(millis);
    }

    @JavascriptInterface
    public void cancel () {
        // Stops any vibration in progress, such as one started by vibrate.
        vibrator.cancel();
    }
}
