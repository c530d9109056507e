/*
 * Lets page scripts queue, inspect and remove downloads through the system DownloadManager.
 * startDownload takes a JSON string of options and returns the manager's id, which
 * checkDownloadStatus and remove accept. startDownload and checkDownloadStatus store their last
 * failure in the shared err field, and lastError reports it as a string. The page should therefore
 * call lastError straight after a failing call, before another call overwrites it.
 */
package com.norteren.ab;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONObject;

public class JSDownload {
	
	public JSDownload(WebView webView) {
		this.webView = (AdvancedWebView)webView;
	}
	
	private AdvancedWebView webView;
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@SuppressLint("InlinedApi")
	@JavascriptInterface
	public long startDownload(String param) {
		// Stays 0 when any step below throws, so 0 tells the page to check lastError.
		long id = 0;
		try {
			Context ctx = webView.getContext().getApplicationContext();
			JSONObject jo = new JSONObject(param);
			// "url" and "path" are required: getString throws JSONException when either is
			// missing, and the catch below handles it.
			String url = jo.getString("url");
			DownloadManager.Request req = new DownloadManager.Request(Uri.parse(url));
			boolean wifiOnly = jo.optBoolean("wifiOnly", false);
			if (wifiOnly) req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
			// The null fallback means an absent key skips the setter instead of setting an empty
			// title.
			String t = jo.optString("title", null);
			if (t != null) req.setTitle(t);
			t = jo.optString("description", null);
			if (t != null) req.setDescription(t);
			String path = jo.getString("path");
			boolean external = jo.optBoolean("public", false);
			String type = jo.optString("dirType", null);
			// "public" true saves under the shared public directory named by dirType; otherwise
			// the file goes to the app's own external files directory.
			if (external) {
				req.setDestinationInExternalPublicDir(type, path);
			} else {
				req.setDestinationInExternalFilesDir(ctx, type, path);
			}
			t = jo.optString("mimeType", null);
			if (t != null) req.setMimeType(t);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				// The -1 default leaves the manager's own notification setting; only values of 0
				// or more are passed on.
				int ntfs = jo.optInt("notifications", -1);
				if (ntfs >= 0) {
					req.setNotificationVisibility(ntfs);
				}			
			}
			boolean visible = jo.optBoolean("visibleInUI", true);
			req.setVisibleInDownloadsUi(visible);
			DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
			id = dm.enqueue(req); 
			err = null;
		} catch(Throwable e) {
			Log.e("JSSystem", "error", e);
			err = e;
		}
		return id;
	}
	
	@JavascriptInterface
	public String checkDownloadStatus(long id) {
		String result = null;
		try {
			Context ctx = webView.getContext().getApplicationContext();
			DownloadManager.Query query = new DownloadManager.Query();
			query.setFilterById(id);
			DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = dm.query(query);
	
			// An unknown id gives an empty cursor, so null is returned while err keeps whatever
			// the previous call left.
			if (cursor.getCount() != 0) {
				cursor.moveToFirst();
				JSONObject jo = new JSONObject();
				// Yields a JSON object such as {"bytesDownloaded":1024,"status":2,...}, with
				// status and reason as the manager's integer codes.
				jo.put("bytesDownloaded", cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)));
				jo.put("lastModified", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LAST_MODIFIED_TIMESTAMP)));
				jo.put("mediaType", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE)));
				jo.put("status", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS)));
				jo.put("reason", cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON)));
				jo.put("file", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_FILENAME)));
				jo.put("localUri", cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)));
				err = null;
				result = jo.toString();
			}
			cursor.close();
		} catch (Throwable th) {
			err = th;
		}
		return result;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@JavascriptInterface
	public void remove(long id) {
		// There is no try/catch here, so failures reach the JavaScript bridge and err is left
		// unchanged.
		Context ctx = webView.getContext().getApplicationContext();
		DownloadManager dm = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		dm.remove(id);
	}
	
	@JavascriptInterface
	public String lastError() {
		// Null means the last recorded call succeeded or no call has failed yet.
		return err == null? null : err.toString();
	}
	
	private Throwable err;
}
