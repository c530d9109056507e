/*
 * Exposes the device clipboard's text to JavaScript running in a WebView, reading and writing it
 * through the legacy text ClipboardManager. On Honeycomb and later it also registers a listener
 * that fires a "clipboardChanged" event with an empty JSON object into the page. Every bridge
 * method swallows any Throwable, falling back to null or false.
 */
package com.norteren.ab;

import android.content.ClipboardManager.OnPrimaryClipChangedListener;
import android.content.Context;
import android.os.Build;
import android.text.ClipboardManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

@SuppressWarnings({ "deprecation", "unused" })
public class JSClipboard {
	public JSClipboard(WebView webView) {
		// The cast throws ClassCastException unless the view is an AdvancedWebView, which
		// fireEvent needs.
		this.webView = (AdvancedWebView)webView;
		oldCm = (android.text.ClipboardManager)
				webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		// Older versions get no change listener, so the page never sees "clipboardChanged" there.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {	
			cm = (android.content.ClipboardManager)
					webView.getContext().getSystemService(Context.CLIPBOARD_SERVICE);

			OnPrimaryClipChangedListener listener = new OnPrimaryClipChangedListener() {
	
				@Override
				public void onPrimaryClipChanged() {
					JSClipboard.this.webView
							.fireEvent("clipboardChanged", "{}");
				}};
				
			cm.addPrimaryClipChangedListener(listener);
		}
	}

	private ClipboardManager oldCm;
	
	@JavascriptInterface
	public String getText() {
		String s = null;
		try {
			// If the clipboard holds no text, the toString call throws, which is caught, so null
			// is returned.
			s = oldCm.getText().toString();
		} catch (Throwable th) {}
		return s;
	}

	@JavascriptInterface
	public boolean hasText() {
		boolean text = false;
		try {
			text = oldCm.hasText();
		} catch (Throwable th) {}
		return text;
	}

	@JavascriptInterface
	public void setText(String text) {
		try {
			oldCm.setText(text);
		} catch (Throwable th) {}
	}

	private AdvancedWebView webView;

	private android.content.ClipboardManager cm;
}
