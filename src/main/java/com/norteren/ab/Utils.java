/*
 * Holds static helpers shared by the bridge classes. They unwrap a Context to its Activity, turn a
 * possibly null Bundle into JSON, and rebuild an Intent from a JSON object using the optString
 * helper, which treats absent and JSON-null fields alike.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	// The activity behind a context, or null where there is none
	public static Activity toActivity(Context context) {
		// The loop stops at the first context that is not a wrapper, such as the application's
		// base context, and returns null.
		while (context instanceof ContextWrapper) {
			if (context instanceof Activity)
				return (Activity) context;
			context = ((ContextWrapper) context).getBaseContext();
		}
		return null;
	}

	public static JSONObject toJSON(Bundle b) {
		return b == null ? new JSONObject() : JSIntent.bundleToJSONObject(b);
	}

	// The inverse of JSIntent.intentToJSONObject
	public static Intent jsonToIntent(String json) throws JSONException {
		JSONObject jo = new JSONObject(json);
		Intent intent = new Intent(optString(jo, "action"));
		String data = optString(jo, "data");
		// setData and setType each clear the other, so both are set in one call.
		intent.setDataAndType(data == null ? null : Uri.parse(data), optString(jo, "type"));
		// A missing "flags" key yields 0, which means no flags.
		intent.setFlags(jo.optInt("flags"));
		intent.setPackage(optString(jo, "package"));
		JSONObject extras = jo.optJSONObject("extras");
		if (extras != null) {
			Iterator<String> keys = extras.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				// JSON numbers arrive as Integer, Long or Double by size. For example, 5 becomes
				// an int extra, 5000000000 a long, and 1.5 a double. Nested objects and arrays are
				// stored as their JSON text, and JSON null values are skipped.
				Object value = extras.get(key);
				if (value instanceof Boolean)
					intent.putExtra(key, (Boolean) value);
				else if (value instanceof Integer)
					intent.putExtra(key, (Integer) value);
				else if (value instanceof Long)
					intent.putExtra(key, (Long) value);
				else if (value instanceof Double)
					intent.putExtra(key, (Double) value);
				else if (value != JSONObject.NULL)
					intent.putExtra(key, value.toString());
			}
		}
		return intent;
	}

	private static String optString(JSONObject jo, String name) {
		// isNull is true for both an absent key and JSONObject.NULL. Plain optString would return
		// the text "null" for the latter.
		return jo.isNull(name) ? null : jo.optString(name);
	}
}
