/*
 * Robolectric tests start the app's activity through the StartApp helpers and drive it through the
 * page-facing JSActivity object. They then check what reaches the page as events, or what Android
 * shadows recorded. Covered are trial expiry toasts and the process kill, back key handling, views
 * and resources, native and JavaScript dialogs, content-provider rows turned into JSON, and the
 * crash log written by the uncaught-exception handler. Every test except trial_expiry calls
 * start() first.
 */
package com.norteren.ab;

import static com.norteren.ab.StartApp.activity;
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
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.widget.EditText;

import com.norteren.lock.LockedApp;
import com.renbetro.app19487.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ActivityJobsTest {

	@Test
	public void trial_expiry() throws Exception {
		// LockedApp keeps the expiry time as a hex string in a private static field, so the test
		// sets it through reflection.
		Field hex = LockedApp.class.getDeclaredField("hex");
		hex.setAccessible(true);
		android.content.Context app = RuntimeEnvironment.getApplication();
		try {
			// The expiry is set 30 minutes and 30 seconds from now, and inform must report it as
			// 30 minutes.
			hex.set(null, Long.toHexString(System.currentTimeMillis() + 30 * 60000 + 30000));
			LockedApp.inform(app);
			assertEquals("This app will expire in 30 minutes", ShadowToast.getTextOfLatestToast());
			// An expiry one second in the past: checkExpiration toasts, and once the looper has
			// run for a second the process has been killed.
			hex.set(null, Long.toHexString(System.currentTimeMillis() - 1000));
			LockedApp.checkExpiration(app, false);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			assertEquals("App has expired", ShadowToast.getTextOfLatestToast());
			assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		} finally {
			// This runs in finally, so the field ends with the same fixed value even when an
			// assertion above fails.
			hex.set(null, "0000000000000000");
		}
		// Clearing earlier toasts means the null check below sees only what inform posts for the
		// fixed field value.
		ShadowToast.reset();
		LockedApp.inform(app);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void back_button() throws Exception {
		start();
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// By default the web view does not consume the back key. After the page sets the logic to
		// "fireEvent", the key is consumed and a backButtonPressed event goes to the page.
		assertFalse(webView().onKeyDown(KeyEvent.KEYCODE_BACK, back));
		js("_JSWebView_", "setBackButtonLogic", "fireEvent");
		assertTrue(webView().onKeyDown(KeyEvent.KEYCODE_BACK, back));
		event("backButtonPressed");
		JSActivity jsActivity = page("_JSActivity_");
		// onBackPressed returns false until the page sets a back action; after that it returns
		// true and sends onBackPressed to the page.
		assertFalse(jsActivity.onBackPressed());
		jsActivity.setBackAction("custom");
		assertTrue(jsActivity.onBackPressed());
		event("onBackPressed");
	}

	@Test
	public void views_from_the_page() throws Exception {
		start();
		JSActivity jsActivity = page("_JSActivity_");
		jsActivity.setTitle("Hello");
		assertEquals("Hello", activity.getTitle().toString());
		jsActivity.setVisibility("webView", View.GONE);
		assertEquals(View.GONE, webView().getVisibility());
		assertEquals(R.id.webView, jsActivity.getIdForName("webView"));
		// Resource names come back as a JSON array of quoted strings; an unknown type gives "[]".
		assertTrue(jsActivity.listResourcesByType("color").contains("\"abc_tail_color\""));
		assertEquals("[]", jsActivity.listResourcesByType("nosuchtype"));

		String content = Integer.toString(android.R.id.content);
		// The third argument becomes the new view's id and is echoed in viewInflated. A bad layout
		// name or a bad parent id produces viewInflationError, whose text names the bad value.
		jsActivity.inflateView("main", content, 42);
		assertEquals(42, event("viewInflated").getInt("id"));
		assertNotNull(activity.findViewById(42));
		jsActivity.inflateView("nosuchlayout", content, 43);
		assertTrue(event("viewInflationError").getString("error").contains("nosuchlayout"));
		jsActivity.inflateView("main", "nosuchview", 44);
		assertTrue(event("viewInflationError").getString("error").contains("nosuchview"));

		jsActivity.loadUrl("webView", "file:///android_asset/other.html");
		assertEquals("file:///android_asset/other.html", shadowOf(webView()).getLastLoadedUrl());
	}

	@Test
	public void dialogs() throws Exception {
		start();
		JSActivity jsActivity = page("_JSActivity_");
		// A number for "checked" with a list makes a single-choice list with item 1 preselected.
		// Clicking item 2 and then the positive button reports button "positive" and checked 2.
		jsActivity.showNativeDialog("{\"title\":\"T\",\"message\":\"M\",\"positiveButton\":\"Go\","
				+ "\"list\":[\"a\",\"b\",\"c\"],\"checked\":1}");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(jsActivity.isDialogActive());
		assertEquals("T", shadowOf(dialog).getTitle().toString());
		shadowOf(dialog).clickOnItem(2);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		JSONObject result = event("DialogDismissed");
		assertEquals("positive", result.getString("button"));
		assertEquals(2, result.getInt("checked"));
		assertFalse(jsActivity.isDialogActive());

		jsActivity.showNativeDialog("{not json");
		// Malformed JSON opens no dialog, so the latest dialog is still the one from before.
		assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
		jsActivity.showDialog("file:///android_asset/index.html", "{\"a\":1}");
		assertTrue(jsActivity.isDialogActive());
		jsActivity.dismissDialog();
		assertFalse(jsActivity.isDialogActive());
		// An array for "checked" makes a multi-choice list. Toggling item 1 with 0 and 2 already
		// set reports [0,1,2]. Dismissing without a click reports the starting [0,2], and a single
		// number comes back unchanged.
		jsActivity.showNativeDialog("{\"list\":[\"a\",\"b\",\"c\"],\"checked\":[0,2]}");
		AlertDialog multi = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(multi).clickOnItem(1);
		multi.dismiss();
		assertEquals("[0,1,2]", event("DialogDismissed").getJSONArray("checked").toString());
		jsActivity.showNativeDialog("{\"list\":[\"a\",\"b\",\"c\"],\"checked\":[0,2]}");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals("[0,2]", event("DialogDismissed").getJSONArray("checked").toString());
		jsActivity.showNativeDialog("{\"list\":[\"a\",\"b\",\"c\"],\"checked\":1}");
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		assertEquals(1, event("DialogDismissed").getInt("checked"));

		WebChromeClient client = shadowOf(webView()).getWebChromeClient();
		final String[] answers = new String[3];
		// Each lambda writes its slot of answers when WebView's result object reports completion.
		client.onJsAlert(webView(), null, "hi", new JsResult(r -> answers[0] = "closed"));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		JsResult confirm = new JsResult(r -> answers[1] = "confirmed");
		// The negative button cancels the confirm; the shadow records the cancel, and answers[1]
		// stays null.
		client.onJsConfirm(webView(), null, "sure?", confirm);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle();
		client.onJsPrompt(webView(), null, "name?", "x",
				new JsPromptResult(r -> answers[2] = ((JsPromptResult) r).getStringResult()));
		// The prompt dialog's view is an EditText, and its text becomes the string result, "Ann".
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("Ann");
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("closed", answers[0]);
		assertTrue(shadowOf(confirm).wasCancelled());
		assertNull(answers[1]);
		assertEquals("Ann", answers[2]);
	}

	/**
	 * The provider is registered under authority "rows". It returns one row holding a string, an
	 * int, a double, a blob, a null and a long, so getUriInfo's conversion of each column type can
	 * be checked.
	 */
	public static class RowProvider extends ContentProvider {
		public boolean onCreate() { return true; }
		public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			MatrixCursor c = new MatrixCursor(new String[] { "name", "size", "ratio", "data", "none", "time" });
			c.addRow(new Object[] { "row", 7, 59.91273, new byte[] { 1, 2 }, null, 1765432109876L });
			return c;
		}
		public String getType(Uri uri) { return null; }
		public Uri insert(Uri uri, ContentValues v) { return null; }
		public int delete(Uri uri, String s, String[] a) { return 0; }
		public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
	}

	@Test
	public void content_rows_and_ringtones() throws Exception {
		start();
		Robolectric.setupContentProvider(RowProvider.class, "rows");
		JSActivity jsActivity = page("_JSActivity_");
		JSONObject row = new JSONObject(jsActivity.getUriInfo("content://rows/1"));
		assertEquals("row", row.getString("name"));
		assertEquals(7, row.getInt("size"));
		// The double is compared as text, so every digit has to survive the conversion.
		assertEquals("59.91273", row.get("ratio").toString());
		assertEquals(1765432109876L, row.getLong("time"));
		// The two bytes come back Base64 encoded; trim allows for a trailing line break.
		assertEquals("AQI=", row.getString("data").trim());
		assertTrue(row.isNull("none"));
		// An authority with no provider gives null instead of JSON.
		assertNull(jsActivity.getUriInfo("content://nobody/1"));
		// Only checks that listRingtones returns a parsable JSON object.
		new JSONObject(jsActivity.listRingtones());
	}

	@Test
	public void crash_log() throws Exception {
		Thread.UncaughtExceptionHandler old = Thread.getDefaultUncaughtExceptionHandler();
		final Throwable[] handed = new Throwable[1];
		// The recording handler is set before start(), so the handler the app installs can pass
		// the exception on to it; handed[0] proves it was passed on.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handed[0] = e);
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		start();
		try {
			Thread t = new Thread(() -> {
				throw new IllegalStateException("boom");
			});
			t.start();
			// join makes sure both handlers have run before the log file is read.
			t.join();
		} finally {
			// The previous default handler is restored even on failure, so other tests are not
			// affected.
			Thread.setDefaultUncaughtExceptionHandler(old);
		}
		File log = new File(activity.getExternalFilesDir(null), "errors.txt");
		assertTrue(new String(Files.readAllBytes(log.toPath())).contains("IllegalStateException: boom"));
		assertEquals("boom", handed[0].getMessage());
	}
}
