/*
 * Queues each received broadcast for the web page: it reads the JSON array kept under
 * "android.broadcast" in LocalStorage, appends the intent's action, data URI and extras, and
 * stores the array back. The update runs inside the itemReady callback, and errors are only
 * logged.
 */
package com.norteren.ab;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
		try {
			Log.i("JSBroadcastReceiver", "intent=" + intent.toString());
			LocalStorage ls = LocalStorage.getInstance();
			ls.getItem("android.broadcast", new LocalStorage.ItemReceiver() {
				@Override
				public void itemReady(String key, String value) {
					try {
						JSONArray ja;
						// A missing or empty stored value starts a new queue.
						if (value == null || value.length() == 0) {
							ja = new JSONArray();
						} else
							ja = new JSONArray(value);
						JSONObject jo = new JSONObject();
						jo.put("action", intent.getAction());
						Uri data = intent.getData();
						// The data and extras keys appear only when the intent carries them.
						if (data != null) {
							jo.put("data", data.toString());
						}
						Bundle b = intent.getExtras();
						if (b != null) {
							JSONObject extras = JSIntent.bundleToJSONObject(b);
							jo.put("extras", extras);
						}
						ja.put(jo);
						LocalStorage.getInstance().setItem("android.broadcast", ja.toString());
					} catch (Throwable e) {
						Log.e("JSBroadcastReceiver", "error", e);
					}
				}
			});
		} catch (Throwable e) {
			Log.e("JSBroadcastReceiver", "error", e);
		}
	}

}
