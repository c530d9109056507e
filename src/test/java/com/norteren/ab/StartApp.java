package com.norteren.ab;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.InAppBillingStandIn;
import com.renbetro.app19487.R;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the app as its users do (MainActivity), doing the host's part only; the tests start it through here
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	static final String[] NAMES = { "_JSWebView_", "_JSActivity_", "_JSReflect_", "_JSFiles_", "_JSToast_",
			"_JSBitmaps_", "_JSBilling_", "_JSClipboard_", "_JSDownload_", "_JSLocation_", "_JSLog_", "_JSSensors_",
			"_JSVibrator_" };

	static MainActivity activity;
	static InAppBillingStandIn billing;

	static MainActivity start(Intent intent) {
		// each test is a new process of the app: its LocalStorage is made anew
		try {
			// The field name must match LocalStorage's; if it is renamed, every test fails here
			// through the Error below.
			Field instance = LocalStorage.class.getDeclaredField("theInstance");
			instance.setAccessible(true);
			instance.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new Error(e);
		}
		// the device's part: Google Play's billing service, here its stand-in
		billing = new InAppBillingStandIn();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName("com.android.vending", "InAppBillingService"), billing);
		activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	static MainActivity start() {
		return start(null);
	}

	static AdvancedWebView webView() {
		return activity.findViewById(R.id.webView);
	}

	// the object that the web view registered under that name, as the page's script reaches it
	@SuppressWarnings("unchecked")
	static <T> T page(String name) {
		return (T) shadowOf(webView()).getJavascriptInterface(name);
	}

	// a call of the page's script to the named object, found by its name and count of arguments
	static Object js(String name, String method, Object... args) throws Exception {
		Object o = page(name);
		// The first public method with that name and argument count wins. Overloads with the same
		// count are not told apart, and the arguments are autoboxed.
		for (Method m : o.getClass().getMethods()) {
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return m.invoke(o, args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	// _JSWebView_.addInterface, called off the UI thread as the page's script calls it
	static void addInterface(String name, String className) throws Exception {
		// The call waits for the UI thread, so it runs on a thread of its own. idle runs only once
		// that thread waits or ends, so the work it posted is there to run.
		Thread bridge = new Thread(() -> {
			try {
				js("_JSWebView_", "addInterface", name, className);
			} catch (Exception e) {
				throw new Error(e);
			}
		});
		bridge.start();
		while (bridge.getState() != Thread.State.WAITING && bridge.isAlive())
			Thread.sleep(1);
		idle();
		bridge.join();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	// waits for the named event to be the last script the page got, and gives its detail
	static JSONObject event(String name) throws Exception {
		String js = null;
		// Up to 500 tries 10 ms apart, about five seconds. Only the last script counts, so a later
		// script hides the event.
		for (int i = 0; i < 500; i++) {
			idle();
			js = shadowOf(webView()).getLastEvaluatedJavascript();
			if (js != null && js.contains("new CustomEvent('" + name + "'"))
				return new JSONObject(js.substring(js.indexOf("{detail:") + 8, js.indexOf("})); else")));
			Thread.sleep(10);
		}
		throw new AssertionError("no event " + name + ", last script: " + js);
	}

	@Test
	public void start_app() {
		start();
		System.out.println("title: " + activity.getTitle());
		System.out.println("url: " + shadowOf(webView()).getLastLoadedUrl());
		StringBuilder sb = new StringBuilder();
		for (String name : NAMES)
			if (page(name) != null)
				sb.append(' ').append(name);
		System.out.println("interfaces:" + sb);
	}
}
