/*
 * Drives the page's _JSWebView_ bridge and the web view's clients against a freshly started
 * MainActivity, using StartApp's helpers and Robolectric shadows. Bridge methods are called by
 * reflection as the page's script would call them. Results are read from three places: scripts the
 * view evaluated (parsed by event()), broadcasts the application sent, and activities it started.
 * Calls that post work to the main looper are followed by idle() or event(), so that the posted
 * work has run before anything is asserted.
 */
package com.norteren.ab;

import static com.norteren.ab.StartApp.activity;
import static com.norteren.ab.StartApp.addInterface;
import static com.norteren.ab.StartApp.event;
import static com.norteren.ab.StartApp.idle;
import static com.norteren.ab.StartApp.js;
import static com.norteren.ab.StartApp.page;
import static com.norteren.ab.StartApp.start;
import static com.norteren.ab.StartApp.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.ActionMode;
import android.webkit.ConsoleMessage;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.internal.view.menu.MenuBuilder;
import com.renbetro.app19487.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WebViewJobsTest {

	/**
	 * Newest broadcast the application sent; with none sent, get(-1) throws
	 * IndexOutOfBoundsException.
	 */
	static Intent lastBroadcast() {
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		return sent.get(sent.size() - 1);
	}

	@Test
	public void broadcasts_to_and_from_the_page() throws Exception {
		start();
		// Once the page registers for an action, a broadcast of that action reaches it as a
		// CustomEvent whose detail holds the intent's extras under "extras".
		js("_JSWebView_", "registerForBroadcast", "my.EVENT");
		activity.sendBroadcast(new Intent("my.EVENT").putExtra("k", "v"));
		JSONObject detail = event("my.EVENT");
		assertEquals("v", detail.getJSONObject("extras").getString("k"));

		// Each JSON field becomes a string extra, so the number 1 arrives as "1", and the intent
		// is limited to the app's own package.
		js("_JSWebView_", "send", "my.OUT", "{\"a\":1,\"b\":\"two\"}");
		Intent out = lastBroadcast();
		assertEquals("my.OUT", out.getAction());
		assertEquals("com.renbetro.app19487", out.getPackage());
		assertEquals("1", out.getStringExtra("a"));
		assertEquals("two", out.getStringExtra("b"));

		// a web view in an activity that hands out no JSActivity fires on itself
		AdvancedWebView plain = new AdvancedWebView(Robolectric.buildActivity(Activity.class).setup().get());
		((Activity) plain.getContext()).setContentView(plain);
		// A web view made outside MainActivity still registers _JSWebView_, and fireEvent
		// evaluates the event script on that view itself.
		Object bridge = shadowOf(plain).getJavascriptInterface("_JSWebView_");
		Method fire = bridge.getClass().getMethod("fireEvent", String.class, String.class);
		fire.setAccessible(true);
		fire.invoke(bridge, "plainEvent", "{}");
		idle();
		assertTrue(shadowOf(plain).getLastEvaluatedJavascript().contains("new CustomEvent('plainEvent'"));
	}

	@Test
	public void interfaces_at_run_time() throws Exception {
		start();
		addInterface("_JSWindow_", "com.norteren.ab.JSWindow");
		assertTrue(page("_JSWindow_") instanceof JSWindow);

		// On a remote page the file and activity interfaces are gone and only _JSWebView_ stays;
		// addInterfaces there registers nothing, as the null check after idle() shows.
		webView().loadUrl("http://example.com/");
		assertNull(page("_JSFiles_"));
		assertNull(page("_JSActivity_"));
		assertNotNull(page("_JSWebView_"));
		js("_JSWebView_", "addInterfaces", "{\"_JSToast2_\":\"com.norteren.ab.JSToast\"}");
		idle();
		assertNull(page("_JSToast2_"));
		// Back on the asset page the same call succeeds and announces itself with a
		// WebViewInterfacesAdded event.
		webView().loadUrl("file:///android_asset/index.html");
		assertNotNull(page("_JSFiles_"));
		js("_JSWebView_", "addInterfaces", "{\"_JSToast2_\":\"com.norteren.ab.JSToast\"}");
		event("WebViewInterfacesAdded");
		assertTrue(page("_JSToast2_") instanceof JSToast);
		// An unknown class name is reported in a broadcast's "event" extra rather than thrown, and
		// the activity does not finish.
		js("_JSWebView_", "addInterfaces", "{\"_JSNone_\":\"com.norteren.ab.NoSuchClass\"}");
		idle();
		assertTrue(lastBroadcast().getStringExtra("event").startsWith("addInterfaces failed: "));
		assertFalse(activity.isFinishing());
	}

	@Test
	public void console_messages_and_requests() throws Exception {
		start();
		WebChromeClient client = shadowOf(webView()).getWebChromeClient();
		// The console message is forwarded as a broadcast carrying text, source, line and the
		// view's id "webView" as webId.
		client.onConsoleMessage(new ConsoleMessage("hello", "file:///android_asset/index.html", 12,
				ConsoleMessage.MessageLevel.LOG));
		Intent message = lastBroadcast();
		assertEquals(AdvancedWebView.BROADCAST_CONSOLE_MESSAGE, message.getAction());
		assertEquals("hello", message.getStringExtra("message"));
		assertEquals("file:///android_asset/index.html", message.getStringExtra("source"));
		assertEquals(12, message.getIntExtra("line", 0));
		assertEquals("webView", message.getStringExtra("webId"));

		// the console's sender holds the app's console permission
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("com.renbetro.app19487.permission.CONSOLE");
		// The request action ends in the package and the console id. The given script is wrapped
		// so that its eval result comes back through consoleRequestResult, which the next call
		// plays as the page.
		activity.sendBroadcast(new Intent("com.norteren.ablib.CONSOLE_REQUEST/com.renbetro.app19487/webView")
				.putExtra("js", "1+1"));
		idle();
		assertEquals("_JSWebView_.consoleRequestResult('1+1',String(eval('1+1')));",
				shadowOf(webView()).getLastEvaluatedJavascript());
		js("_JSWebView_", "consoleRequestResult", "1+1", "2");
		Intent result = lastBroadcast();
		assertEquals("com.norteren.ablib.CONSOLE_RESULT", result.getAction());
		assertEquals("2", result.getStringExtra("result"));
		assertEquals("webView", result.getStringExtra("webId"));

		// After setConsoleId, requests addressed to "other" reach this view instead of "webView".
		js("_JSWebView_", "setConsoleId", "other");
		activity.sendBroadcast(new Intent("com.norteren.ablib.CONSOLE_REQUEST/com.renbetro.app19487/other")
				.putExtra("js", "2+2"));
		idle();
		assertEquals("_JSWebView_.consoleRequestResult('2+2',String(eval('2+2')));",
				shadowOf(webView()).getLastEvaluatedJavascript());
	}

	@Test
	public void settings_and_state() throws Exception {
		start();
		WebSettings settings = webView().getSettings();
		js("_JSWebView_", "enableZoom", true);
		js("_JSWebView_", "setCacheMode", WebSettings.LOAD_NO_CACHE);
		idle();
		assertTrue(settings.getBuiltInZoomControls());
		// After zoom and cache changes, both file-URL access settings read false.
		assertFalse(settings.getAllowFileAccessFromFileURLs());
		assertFalse(settings.getAllowUniversalAccessFromFileURLs());
		assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
		// An unknown style name makes setAlertTheme answer false.
		assertEquals(false, js("_JSWebView_", "setAlertTheme", "NoSuchStyle"));
		// UTF-8 bytes, not chars: é takes 2 bytes and € takes 3, so two chars give 5.
		assertEquals(5, js("_JSWebView_", "getUTF8Length", "\u00e9\u20ac"));
		js("_JSWebView_", "setArgument", "{\"x\":1}");
		assertEquals("{\"x\":1}", webView().getArgument());
		js("_JSWebView_", "clearCache");
		idle();
		assertTrue(shadowOf(webView()).wasClearCacheCalled());

		js("_JSWebView_", "startActionMode", "main");
		idle();
		// The floating action mode is read from the decor view's private field. Clicking its
		// search item sends actionModeItemClicked to the page with id "search".
		ActionMode mode = ReflectionHelpers.getField(activity.getWindow().getDecorView(), "mFloatingActionMode");
		MenuBuilder menu = (MenuBuilder) mode.getMenu();
		menu.performItemAction(menu.findItem(R.id.search), 0);
		assertEquals("search", event("actionModeItemClicked").getString("id"));
		// With type -1 the mode is started again; the test only checks that this runs without
		// throwing.
		js("_JSWebView_", "setActionModeType", -1);
		js("_JSWebView_", "startActionMode", "main");
		idle();
	}

	@Test
	public void links_and_loading() throws Exception {
		start();
		WebViewClient client = shadowOf(webView()).getWebViewClient();
		// A true return keeps the http link out of the view and opens it with ACTION_VIEW instead;
		// asset URLs return false and load in place.
		assertTrue(client.shouldOverrideUrlLoading(webView(), "http://example.com/page"));
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.com/page", view.getDataString());
		assertFalse(client.shouldOverrideUrlLoading(webView(), "file:///android_asset/b.html"));
		// With an allowed-host list, example.org loads in the view while example.net is still sent
		// outside.
		webView().setAllowedHosts(new String[] { "example.org" });
		assertFalse(client.shouldOverrideUrlLoading(webView(), "https://example.org/page"));
		assertTrue(client.shouldOverrideUrlLoading(webView(), "https://example.net/page"));
		assertEquals("https://example.net/page", shadowOf(activity).getNextStartedActivity().getDataString());
		// Allowing external URLs keeps every link in the view, so no activity is started.
		js("_JSWebView_", "setAllowExternalURLs", true);
		assertFalse(client.shouldOverrideUrlLoading(webView(), "http://example.com/page"));
		assertNull(shadowOf(activity).getNextStartedActivity());

		final List<String> heard = new ArrayList<String>();
		// Listeners hear page start and finish in call order.
		webView().addPageListener(new WVClient.OnPageChangeListener() {
			public void onPageLoadStarted(WebView v, String url) { heard.add("started"); }
			public void onPageLoadFinished(WebView v, String url) { heard.add("finished"); }
		});
		client.onPageStarted(webView(), "file:///android_asset/index.html", null);
		client.onPageFinished(webView(), "file:///android_asset/index.html");
		assertEquals("[started, finished]", heard.toString());

		// A load error sends pageLoadFailed with its code. The code and failing URL stay readable
		// until resetError sets them to 0 and null.
		client.onReceivedError(webView(), WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://nohost/");
		JSONObject failed = event("pageLoadFailed");
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, failed.getInt("code"));
		assertEquals(WebViewClient.ERROR_HOST_LOOKUP, js("_JSWebView_", "getErrorCode"));
		assertEquals("http://nohost/", js("_JSWebView_", "getFailingUrl"));
		js("_JSWebView_", "resetError");
		assertEquals(0, js("_JSWebView_", "getErrorCode"));
		assertNull(js("_JSWebView_", "getFailingUrl"));
	}

	@Test
	public void file_input() throws Exception {
		start();
		WCClient client = (WCClient) shadowOf(webView()).getWebChromeClient();
		// Holds whatever the latest file callback received, array or single Uri.
		final Object[] chosen = new Object[1];
		// Mutable so the same params can offer different accept types on later calls.
		final String[][] accept = { { "image/*" } };
		WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
			public int getMode() { return MODE_OPEN; }
			public String[] getAcceptTypes() { return accept[0]; }
			public boolean isCaptureEnabled() { return false; }
			public CharSequence getTitle() { return null; }
			public String getFilenameHint() { return null; }
			public Intent createIntent() { return null; }
		};
		client.onShowFileChooser(webView(), uris -> chosen[0] = uris, params);
		// The chooser wraps a GET_CONTENT intent whose type is the first accept type.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent get = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_GET_CONTENT, get.getAction());
		assertEquals("image/*", get.getType());
		shadowOf(activity.getContentResolver()).registerInputStream(Uri.parse("content://pics/1"),
				new ByteArrayInputStream(new byte[] { 1 }));
		// Request code 3453 routes the result to the pending callback, which gets the picked Uri
		// as a one-element array.
		activity.onActivityResult(3453, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://pics/1")));
		assertEquals(Uri.parse("content://pics/1"), ((Uri[]) chosen[0])[0]);
		idle();
		accept[0] = new String[0];
		client.onShowFileChooser(webView(), uris -> chosen[0] = uris, params);
		Intent any = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("*/*", any.getType());
		activity.onActivityResult(3453, Activity.RESULT_CANCELED, null);
		idle();

		// For the single-Uri callback, a picked file is copied: the Uri handed back points to a
		// different path holding the same bytes.
		File picked = new File(activity.getFilesDir(), "picked.txt");
		Files.write(picked.toPath(), "picked bytes".getBytes());
		ValueCallback<Uri> legacy = uri -> chosen[0] = uri;
		client.openFileChooser(legacy, "text/plain");
		activity.onActivityResult(3453, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		Uri copy = (Uri) chosen[0];
		assertEquals("file", copy.getScheme());
		assertFalse(picked.getPath().equals(copy.getPath()));
		assertEquals("picked bytes", new String(Files.readAllBytes(new File(copy.getPath()).toPath())));
		idle();

		// Cancelling hands null to the callback.
		client.openFileChooser(legacy);
		activity.onActivityResult(3453, Activity.RESULT_CANCELED, null);
		assertNull(chosen[0]);
	}
}
