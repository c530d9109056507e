/*
 * Exposes in-app billing to JavaScript in a WebView. The @JavascriptInterface methods run each
 * request on a new thread, call the static helpers and send results back as events on the same web
 * view. The static side keeps one AInfo per Activity in infoMap, counted up by bindActivity and
 * down by unbindActivity, so several web views in one Activity share one service connection.
 * Purchase, owned-item and item-info calls need bindActivity (through init) to have run first, and
 * every failure reaches the page as a JSBilling.error event.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSBilling {

	/**
	 * Shared by all instances; while it is null, requestPurchase sends the request code as text in
	 * its place.
	 */
	private static String publicKey;

	public static void setPublicKey(String publicKey) {
		JSBilling.publicKey = publicKey;
	}

	private final AdvancedWebView webView;

	/**
	 * Per-Activity connection state; attachedCount counts bindActivity calls not yet matched by
	 * unbindActivity.
	 */
	private static class AInfo {
		Activity activity;
		int attachedCount;
		IInAppBillingService mService;
		/**
		 * Only the callback given to the first bindActivity for an Activity is stored here and run
		 * on connection.
		 */
		Runnable onConnected;

		ServiceConnection mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				// The interface is stored before onConnected runs so the callback can already make
				// billing calls; afterwards every web view in the Activity is told.
				mService = IInAppBillingService.Stub.asInterface(service);
				if (onConnected != null)
					onConnected.run();
				fireEventInAll("JSBilling.bound", "{}");
			}
		};

		/**
		 * Unbinds only while a service interface is held, and any exception from unbindService is
		 * swallowed.
		 */
		void unbind() {
			if (mService != null) {
				try {
					activity.unbindService(mServiceConn);
				} catch (Throwable e) {
				}
			}
		}

		/**
		 * Binds only while no interface is held; setPackage makes the intent explicit, which
		 * bindService requires on newer Android versions.
		 */
		void bind() {
			if (mService == null) {
				Intent serviceIntent = new Intent(
						"com.android.vending.billing.InAppBillingService.BIND");
				serviceIntent.setPackage("com.android.vending");
				activity.bindService(serviceIntent, mServiceConn,
						Context.BIND_AUTO_CREATE);
			}
		}

		void fireEventInAll(String name, String detail) {
			fireEventInAll(activity.findViewById(android.R.id.content), name,
					detail);
		}

		/**
		 * Depth-first walk: an AdvancedWebView gets the event and its children are not searched,
		 * while any other group recurses into each child, so content holding a layout with two web
		 * views fires twice.
		 */
		private void fireEventInAll(View view, String name, String detail) {
			if (view instanceof AdvancedWebView) {
				AdvancedWebView webView = (AdvancedWebView) view;
				webView.fireEvent(name, detail);
			} else if (view instanceof ViewGroup) {
				ViewGroup group = (ViewGroup) view;
				int n = group.getChildCount();
				for (int i = 0; i < n; i++) {
					fireEventInAll(group.getChildAt(i), name, detail);
				}
			}
		}
	}

	private final Activity activity;
	private final static HashMap<Activity, AInfo> infoMap = new HashMap<Activity, AInfo>();

	/**
	 * The first call creates and binds the entry with count 1; later calls only raise the count,
	 * run onConnected at once without waiting for a connection and fire JSBilling.bound again.
	 */
	public static void bindActivity(Activity activity, Runnable onConnected) {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo == null) {
			ainfo = new AInfo();
			ainfo.activity = activity;
			ainfo.onConnected = onConnected;
			infoMap.put(activity, ainfo);
			ainfo.attachedCount = 1;
			ainfo.bind();
		} else {
			ainfo.attachedCount++;
			if (onConnected != null)
				onConnected.run();
			ainfo.fireEventInAll("JSBilling.bound", "{}");
		}
	}

	/**
	 * At zero the service is unbound and the entry dropped, so a later bindActivity opens a new
	 * connection; activities not in the map are ignored.
	 */
	public static void unbindActivity(Activity activity) {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo != null) {
			ainfo.attachedCount--;
			if (ainfo.attachedCount == 0) {
				ainfo.unbind();
				infoMap.remove(activity);
			}
		}
	}

	public static void requestPurchase(final Activity activity, String type,
			String sku, int rc, String realPublicKey) throws RemoteException,
			IntentSender.SendIntentException {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo == null) {
			throw new Error("Not bound");
		}
		// mService stays null until onServiceConnected has run, so the connection must be up
		// before this call.
		Bundle buyIntentBundle = ainfo.mService.getBuyIntent(3,
				activity.getPackageName(), sku, type, realPublicKey);
		PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
		if (Build.VERSION.SDK_INT < 5)
			throw new Error("SDK Level 5 or higher required");
		if (pendingIntent == null)
			throw new Error("Purchasing is unavailable.");
		// The outcome arrives in the Activity's onActivityResult under request code rc; the three
		// zeros are the flag mask, the flag values and the extra flags.
		activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
				rc, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
				Integer.valueOf(0));
	}

	public static Bundle getPurchasedItems(final Activity activity, String type)
			throws RemoteException {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo == null || ainfo.mService == null)
			throw new Error("Activity not bound");
		// A null continuation token asks only for the first page of owned items.
		return ainfo.mService.getPurchases(3,
				activity.getPackageName(), type, null);
	}

	public static Bundle getItemInfo(final Activity activity, String type,
			ArrayList<String> skuList) throws RemoteException {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo == null)
			throw new Error("Activity not bound");
		Bundle querySkus = new Bundle();
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		return ainfo.mService.getSkuDetails(3,
				ainfo.activity.getPackageName(), type, querySkus);
	}

	/**
	 * Unbinds but leaves the count and the map entry unchanged, so infoMap still holds the
	 * Activity afterwards.
	 */
	public static void destroy(Activity activity) {
		AInfo ainfo = infoMap.get(activity);
		if (ainfo != null) {
			ainfo.unbind();
		}
	}

	/**
	 * The view must be an AdvancedWebView or the cast throws ClassCastException; the hosting
	 * Activity is resolved once and used for every call.
	 */
	public JSBilling(WebView _webView) {
		webView = (AdvancedWebView) _webView;
		Context c = webView.getContext();
		activity = Utils.toActivity(c);
	}

	@JavascriptInterface
	public void init() {
		bindActivity(activity, null);
	}

	@JavascriptInterface
	public void requestPurchase(final String type, final String sku,
			final int rc) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// publicKey is read when the thread runs, so a setKey made just before still
					// counts.
					JSBilling.requestPurchase(activity, type, sku, rc, publicKey == null ? ""+rc : publicKey);
				} catch (Throwable e) {
					reportError(e);
				}
			}
		}).start();
	}

	@JavascriptInterface
	public void requestPurchasedItems(final String type, final String tag) {
		new Thread(new Runnable() {

			@SuppressWarnings("unchecked")
			@Override
			public void run() {
				try {
					Bundle ownedItems = getPurchasedItems(activity, type);
					JSONObject result = new JSONObject();
					result.put("tag", tag);
					// Items are added only for response code 0; otherwise the event carries just
					// the tag and the code.
					int response = ownedItems.getInt("RESPONSE_CODE");
					result.put("RESPONSE_CODE", response);
					if (response == 0) {
						ArrayList<String> ownedSkus = ownedItems
								.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						ArrayList<String> purchaseDataList = ownedItems
								.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = ownedItems
								.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						JSONArray ja = new JSONArray();
						result.put("items", ja);

						// The three lists are parallel: index i of data, signature and SKU
						// describe one purchase, giving entries like
						// {"data":…,"signature":…,"sku":…}.
						for (int i = 0; i < purchaseDataList.size(); ++i) {
							JSONObject item = new JSONObject();
							String purchaseData = purchaseDataList.get(i);
							item.put("data", purchaseData);
							String signature = signatureList.get(i);
							item.put("signature", signature);
							String sku = ownedSkus.get(i);
							item.put("sku", sku);
							ja.put(item);
						}
					}
					webView.fireEvent("JSBilling.purchasedItems",
							result.toString());
				} catch (Throwable e) {
					reportError(e);
				}
			}
		}).start();
	}

	@JavascriptInterface
	public void requestItemInfo(final String type, final String items) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// items must be a JSON array of strings, so ["a","b"] gives skuList [a, b];
					// malformed JSON ends in a JSBilling.error event.
					JSONArray ja = new JSONArray(items);
					ArrayList<String> skuList = new ArrayList<String>();
					int na = ja.length();
					for (int i = 0; i < na; ++i) {
						skuList.add(ja.getString(i));
					}
					Bundle skuDetails = getItemInfo(activity, type, skuList);
					webView.fireEvent("JSBilling.itemInfo", JSIntent.bundleToJSONObject(
							skuDetails).toString());
				} catch (Throwable e) {
					reportError(e);
				}
			}
		}).start();
	}

	@JavascriptInterface
	public void setKey(String key) {
		setPublicKey(key);
	}

	/**
	 * Follows the cause chain, so a RuntimeException caused by an IOException gives {class,
	 * message, cause:{class, message, cause:null}}; a JSONException leaves the object partly
	 * filled.
	 */
	private JSONObject throwableToJSON(Throwable e) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("class", e.getClass().getName());
			jo.put("message", e.getMessage());
			Throwable cause = e.getCause();
			jo.put("cause",
					cause == null ? JSONObject.NULL : throwableToJSON(cause));
		} catch (JSONException e1) {
		}
		return jo;
	}

	/**
	 * Logs the stack trace and also notifies the page, because the worker threads have no other
	 * way to hand a failure back to JavaScript.
	 */
	private void reportError(Throwable e) {
		Log.e("JSBilling", "error", e);
		webView.fireEvent("JSBilling.error", throwableToJSON(e).toString());
	}

}
