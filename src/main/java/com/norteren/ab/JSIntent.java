/*
 * Converts an Android Intent, and any Bundle, into a JSONObject for JavaScript. intentToJSONObject
 * reads the intent's fields and hands its extras to bundleToJSONObject. That method passes each
 * value through translateObject, which sends Bitmaps to translateBitmap to become PNG data URI
 * strings. JSONExceptions are rethrown as an unchecked Error.
 */
package com.norteren.ab;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.os.Bundle;
import android.util.Base64;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class JSIntent {

	public static JSONObject intentToJSONObject(Intent intent) {
		try {
	    	JSONObject jo = new JSONObject();
	    	jo.put("action", intent.getAction());
	    	// A missing URI is stored as JSONObject.NULL so the "data" key is still present; a
	    	// null action, package or type passed to put leaves that key out.
	    	jo.put("data", intent.getData() == null? JSONObject.NULL : intent.getData().toString());
	    	jo.put("flags", intent.getFlags());
	    	jo.put("package", intent.getPackage());
	    	jo.put("type", intent.getType());
	    	Bundle extras = intent.getExtras();
	    	jo.put("extras", extras == null? JSONObject.NULL : bundleToJSONObject(extras));
	    	return jo; 
		} catch (JSONException jsex) {
			throw new Error(jsex);
		}
	}

	// Help for providing bundles to Javascript as JSONs
	public static JSONObject bundleToJSONObject(Bundle b) {
		if (b == null) return null;
		try {
	    	JSONObject jo = new JSONObject();
	    	for (String k : b.keySet()) {
	    		Object value = b.get(k);
				// Only Bitmaps are changed; every other value is stored exactly as the Bundle
				// returned it.
				value = translateObject(value);
	    	    jo.put(k, value);
	    	}
			return jo;
		} catch (JSONException jsex) {
			throw new Error(jsex);
		}
	}

	// Translates values into JS-compatible values (bitmaps become PNG data URIs).
	public static Object translateObject(Object value) {
		if (value instanceof Bitmap) {
			return translateBitmap((Bitmap)value);
		}
		return value;
	}

	public static Object translateBitmap(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality argument of 100 has no effect on the output.
		bitmap.compress(CompressFormat.PNG, 100, baos);
		byte[] buffer = baos.toByteArray();
		// Base64.DEFAULT wraps its output into lines, so the resulting URI contains newline
		// characters.
		String base64 = Base64.encodeToString(buffer, Base64.DEFAULT);
		String dataUri = "data:image/png;base64," + base64;
		return dataUri;
	}	

}
