/*
 * Reaches the browser localStorage from Java through a hidden AdvancedWebView kept as a singleton.
 * Writes run a setItem script in it, and reads run a script that passes the value back through the
 * "jls" interface to a receiver registered for that name. getInstance returns null until init has
 * been called, and every script call is posted to the main thread.
 */
package com.norteren.ab;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class LocalStorage {
    private AdvancedWebView webView;
    private JLS jls;

    private LocalStorage( Activity activity ) {
        webView = new AdvancedWebView( activity );
        jls = new JLS();
        webView.addJavascriptInterface( jls, "jls" );
        // The asset base URL gives the page a fixed origin for its localStorage, and the onerror
        // handler returns true to suppress script errors.
        webView.loadDataWithBaseURL( "file:///android_asset/events.html",
            "<html><script>window.onerror = function(msg, url, line, col, error) {return true;};</script><body></body></html>", "text/html", "UTF-8", null );
    }

    private static LocalStorage theInstance;

    public void setItem(final String name, final String value) {
        doOnMainThread(new Runnable() {
            @Override
            public void run() {
                // JSONObject.quote turns name and value into escaped JavaScript string literals,
                // so quotes inside them cannot break the script.
                String js = "localStorage.setItem(" + JSONObject.quote(name) + "," + JSONObject.quote(value) + ")";
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    public void getItem(final String name, final ItemReceiver receiver) {
        doOnMainThread(new Runnable() {
            @Override
            public void run() {
                // One receiver is kept per name, so a second getItem for the same name replaces
                // the first; a script error is reported under the name "err", reaching only a
                // receiver registered for "err".
                jls.receivers.put(name, receiver);
                String quotedName = JSONObject.quote(name);
                String js = "try {jls.ret(" + quotedName + ",localStorage.getItem(" + quotedName + "));} catch(err) {jls.ret('err',err.message);}";
                webView.loadUrl("javascript:" + js);
            }
        });
    }

    public void doOnMainThread(Runnable r) {
        // WebView calls must run on the UI thread; posting also defers the task when the caller is
        // already on that thread.
        new Handler( Looper.getMainLooper() ).post(r);
    }

    private class JLS {
        /**
         * Synchronized because put runs on the main thread while ret arrives on the JavaScript
         * bridge thread.
         */
        Map<String,ItemReceiver> receivers = Collections.synchronizedMap(new HashMap<String,ItemReceiver>());

        @JavascriptInterface
        public void ret( String name, String value) {
            // The receiver stays registered after delivery.
            ItemReceiver rcv = receivers.get(name);
            if ( rcv != null )
                rcv.itemReady(name,value);
        }
    }

    public static LocalStorage getInstance() {
        return theInstance;
    }

    /**
     * Creates the instance on the first call only; later calls ignore their activity and return
     * the same view.
     */
    public static View init( Activity activity ) {
        if ( theInstance == null )
            theInstance = new LocalStorage(activity);
        return theInstance.webView;
    }

    public interface ItemReceiver {
        public void itemReady( String name, String value );
    }
}
