/*
 * Gives JavaScript in an AdvancedWebView access to the LocationManager. The query methods return
 * JSON text, or an object with an "error" key, as strings. requestLocationUpdates registers this
 * object as the listener. Later location, status and provider callbacks are turned into JSON
 * through locationToJSON and JSIntent.bundleToJSONObject and passed to webView.fireEvent under
 * fixed event names. If the hosting activity is an ActivityEventProvider, updates are removed when
 * it is destroyed.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.HashSet;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSLocation  implements ActivityEventListener, LocationListener {
	
	public JSLocation(WebView webView) {
		// The cast throws ClassCastException unless the view passed in is an AdvancedWebView.
		this.webView = (AdvancedWebView)webView;
		Activity activity = Utils.toActivity(webView.getContext());
		// Without this registration, onActivityDestroy is never called, and updates stay active
		// until JavaScript calls stopLocationUpdates.
		if (activity instanceof ActivityEventProvider) {
			((ActivityEventProvider)activity).addActivityEventListener(this);
		}
		lm = (LocationManager)activity.getSystemService(Context.LOCATION_SERVICE);
	}
	
	private final AdvancedWebView webView;
	private final LocationManager lm;	

	private JSONObject locationToJSON(Location loc) {
		if (loc == null) return null;
		try {
			JSONObject jo = new JSONObject();
			jo.put("accuracy", loc.getAccuracy());
			jo.put("altitude", loc.getAltitude());
			jo.put("bearing", loc.getBearing());
			// Location.getElapsedRealtimeNanos exists only from API 17, so older devices get no
			// "elapsedRealtimeNanos" key.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
				jo.put("elapsedRealtimeNanos", loc.getElapsedRealtimeNanos());
			}
			Bundle extras = loc.getExtras();
			if (extras != null) {
				jo.put("extras", JSIntent.bundleToJSONObject(extras));
	    	}
			jo.put("latitude", loc.getLatitude());
			jo.put("longitude", loc.getLongitude());
			jo.put("provider", loc.getProvider());
			jo.put("speed", loc.getSpeed());
			jo.put("time", loc.getTime());
			return jo;
		} catch (JSONException jsonException) {
			throw new Error(jsonException);
		}
	}
	
	@JavascriptInterface
	public String getLastKnownLocation(String locationProvider) {
		String result;
		try {
			Location loc = lm.getLastKnownLocation(locationProvider);
			// A provider that has no cached fix yields null rather than a JSON string.
			result = loc == null? null : locationToJSON(loc).toString();
		} catch (SecurityException sex) {
			result = "{\"error\":\"No permission to get location from provider '" 
					+ locationProvider + "'\"}";
		} catch (IllegalArgumentException iae) {
			result = "{\"error\":\"Location provider '" 
					+ locationProvider + "' does not exist\"}";
		} 
		return result;
	}

	// "minTime" is in milliseconds.
	@JavascriptInterface
	public String requestLocationUpdates(String provider, long minTime, float minDistance) {
		String result;
		try {
			// This object is the listener for every provider, so all providers feed the same
			// locationChanged event; minDistance is in meters.
			lm.requestLocationUpdates(provider, minTime, minDistance, this);
			// The provider is recorded only after registration succeeds; nothing in this class
			// reads the set.
			providers.add(provider);
			// An empty object signals success, matching the error objects returned by the catch
			// blocks.
			result = "{}";
		} catch (SecurityException sex) {
			result = "{\"error\":\"No permission to get location from provider '" 
					+ provider + "'\"}";
		} catch (IllegalArgumentException iae) {
			result = "{\"error\":\"Location provider '" 
					+ provider + "' does not exist\"}";
		} catch (RuntimeException e) {
			Log.e("JSLocation", "error", e);
			// Other runtime failures are logged and then rethrown as an Error instead of being
			// returned as JSON.
			throw new Error(e);
		}
		return result;
	}
	
	@JavascriptInterface
	public void stopLocationUpdates() {
		// A single call removes the registrations for all providers, because the listener is
		// shared.
		lm.removeUpdates(this);
	}
	
	@JavascriptInterface
	public boolean isProviderEnabled(String provider) {
		boolean result = false;
		try {
			result = lm.isProviderEnabled(provider);
		} catch (Throwable e) {}
		return result;
	}
	
	@JavascriptInterface
	public String getProviders(boolean enabledOnly) {
		// On any failure the JavaScript side receives an empty array.
		String result = "[]";
		try {
			List<String> providers = lm.getProviders(enabledOnly);
			JSONArray ja = new JSONArray(providers);
			result = ja.toString();
		} catch (Throwable e) {}
		return result;
	}

	@Override
	public void onActivityPause(Activity activity) {
	}

	@Override
	public void onActivityResume(Activity activity) {
	}

	@Override
	public void onActivityDestroy(Activity activity) {
		// Unregisters so the manager stops calling back into a view whose activity is gone.
		lm.removeUpdates(this);
	}

	@Override
	public void onActivityResult(Activity activity, int requestCode,
			int resultCode, Intent data) {
	}

	@Override
	public void onConfigurationChanged(Activity activity, Configuration conf) {
	}

	@Override
	public void onNewIntent(Activity activity, Intent intent) {
	}

	private final HashSet<String> providers = new HashSet<String>();

	@Override
	public void onLocationChanged(Location location) {
		// The event payload has the same keys that getLastKnownLocation returns.
		webView.fireEvent("locationChanged", locationToJSON(location).toString());
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("provider", provider);
			jo.put("status", status);
			// The "extras" key is left out when the provider sends no Bundle.
			if (extras != null) {
				jo.put("extras", JSIntent.bundleToJSONObject(extras));
	    	}
			webView.fireEvent("locationProviderStatusChanged", jo.toString());
		} catch (JSONException e) {}
	}

	@Override
	public void onProviderEnabled(String provider) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("provider", provider);
			webView.fireEvent("locationProviderEnabled", jo.toString());
		} catch (JSONException e) {}
	}

	@Override
	public void onProviderDisabled(String provider) {
		try {
			JSONObject jo = new JSONObject();
			jo.put("provider", provider);
			webView.fireEvent("locationProviderDisabled", jo.toString());
		} catch (JSONException e) {}
	}

}
