/*
 * Wraps a WebView client that keeps local and allow-listed URLs inside the WebView and hands other
 * URLs to an ACTION_VIEW Intent. Page start and finish events are forwarded to registered
 * listeners. On a load error it notifies the page's JSActivity, records the error, and shows a
 * bundled error page when the app's assets contain one.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class WVClient extends WebViewClient {

	/**
	 * While false, every URL that is not file, data or content and whose host is absent from hosts
	 * goes to an external app.
	 */
	private boolean allowExternalURLs = false;
	private Context context;
	private String[] hosts;
	private final ArrayList<OnPageChangeListener> pageChangeListeners = new ArrayList<OnPageChangeListener>();
	private boolean ignoreSslErrors;

	public WVClient(Context context) {
		super();
		this.context = context;
	}
	
	public void setAllowExternalURLs(boolean v) {
		allowExternalURLs = v;
	}

	public void setAllowedHosts(String[] hosts) {
		this.hosts = hosts;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		boolean handled = false;
		// A URL whose parsed host is in hosts returns false and stays in the WebView; with hosts
		// null, any http URL is handed off.
		if (!allowExternalURLs) {
			if (!url.startsWith("file:") && !url.startsWith("data:") &&
					!url.startsWith("content:") && (hosts == null ||
					!Arrays.asList(hosts).contains(Uri.parse(url).getHost()))) {
				Intent intent = new Intent(Intent.ACTION_VIEW, 
						Uri.parse(url));
				context.startActivity(intent);
				handled = true;
			}
		}
		return handled;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);
		// Listeners run in the order they were added, after the default handling.
		for (OnPageChangeListener l : pageChangeListeners) {
			l.onPageLoadStarted(view, url);
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url) {
		super.onPageFinished(view, url);
		for (OnPageChangeListener l : pageChangeListeners) {
			l.onPageLoadFinished(view, url);
		}
	}
	
	public void addPageListener(OnPageChangeListener l) {
		pageChangeListeners.add(l);
	}
	
	public void removePageListener(OnPageChangeListener l) {
		pageChangeListeners.remove(l);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler,
			SslError error) {
		// When the flag is set, the load is cancelled; otherwise the default handling applies.
		if (ignoreSslErrors) {
			handler.cancel();
		} else {
			super.onReceivedSslError(view, handler, error);
		}
	}

	public void setIgnoreSslErrors(boolean v) {
		ignoreSslErrors = v;
	}

	public static interface OnPageChangeListener {
		public abstract void onPageLoadStarted(WebView view, String url);
		public abstract void onPageLoadFinished(WebView view, String url);
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		AdvancedWebView webView = (AdvancedWebView) view;
		JSONObject detail = new JSONObject();
		// Any failure here, including the cast or a missing JSActivity, is swallowed so the error
		// page logic still runs.
		try {
			detail.put("code", errorCode); detail.put("url", failingUrl);
			JSActivity jsa = webView.getJSActivity();
			jsa.fireEvent("pageLoadFailed", detail.toString());
		} catch (Throwable t) {}
		// These values stay readable through the getters until resetError clears them.
		this.errorCode = errorCode; this.failingUrl = failingUrl;
		// Show the bundled error page if the app provides one
		String name = "error.html";
		AssetManager assets = context.getAssets();
		try {
			// Opening and closing the asset only tests that it exists; if it is missing, the
			// exception falls back to the default error handling.
			assets.open(name).close();
			view.goBack();
			view.loadUrl("file:///android_asset/" + name);
		} catch (Throwable t) {
			super.onReceivedError(view, errorCode, description, failingUrl);
		}
	}
	
	private int errorCode;
	private String failingUrl;

	public int getErrorCode() {
		return errorCode;
	}

	public String getFailingUrl() {
		return failingUrl;
	}
	
	public void resetError() {
		errorCode = 0;
		failingUrl = null;
	}
}
