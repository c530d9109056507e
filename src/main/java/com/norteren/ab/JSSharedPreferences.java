/*
 * Gives JavaScript read and write access to string values in named private SharedPreferences files
 * of the web view's context.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

public class JSSharedPreferences {
    private WebView webView;
    private Context context;

    public JSSharedPreferences(WebView webview) {
        this.webView = webview;
        context = webview.getContext();
    }

    @JavascriptInterface
    public String getString( String filename, String key, String dflt ) {
        SharedPreferences sp = context.getSharedPreferences( filename, Context.MODE_PRIVATE );
        // Returns dflt when the key is absent.
        return sp.getString( key, dflt );
    }

    @JavascriptInterface
    public void putString( String filename, String key, String value ) {
        SharedPreferences sp = context.getSharedPreferences( filename, Context.MODE_PRIVATE );
        // commit writes synchronously, so the value is stored before the call returns to
        // JavaScript.
        sp.edit().putString(key, value).commit();
    }
}
