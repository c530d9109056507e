/*
 * Robolectric tests fetch each page-facing interface object with page(name), call it as the page
 * would, then check either Android's state recorded by shadows or the payload of events sent to
 * the page. The areas covered are billing, sharing through the file provider, log reading,
 * reflection, bitmaps, clipboard, downloads, location, sensors, toast, vibrator, window flags,
 * shared preferences, and broadcasts kept in a hidden web view's local storage. JSWindow and
 * JSSharedPreferences are registered with addInterface before use. stored() decodes the array that
 * the hidden view was last told to save.
 */
package com.norteren.ab;

import static com.norteren.ab.StartApp.activity;
import static com.norteren.ab.StartApp.addInterface;
import static com.norteren.ab.StartApp.billing;
import static com.norteren.ab.StartApp.event;
import static com.norteren.ab.StartApp.idle;
import static com.norteren.ab.StartApp.page;
import static com.norteren.ab.StartApp.start;
import static com.norteren.ab.StartApp.webView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PageInterfacesTest {

	@Test
	public void billing_against_the_play_stand_in() throws Exception {
		start();
		JSBilling jsBilling = page("_JSBilling_");
		jsBilling.requestPurchasedItems("inapp", "early");
		// Before init binds, any request produces a JSBilling.error event with "Activity not
		// bound".
		assertEquals("Activity not bound", event("JSBilling.error").getString("message"));

		jsBilling.init();
		event("JSBilling.bound");
		// After binding, purchased items start empty and come back with the caller's tag.
		jsBilling.requestPurchasedItems("inapp", "t1");
		JSONObject owned = event("JSBilling.purchasedItems");
		assertEquals("t1", owned.getString("tag"));
		assertEquals(0, owned.getJSONArray("items").length());

		jsBilling.requestPurchase("inapp", "gold", 7);
		// With the billing object that StartApp sets up, a purchase request produces the error
		// "Purchasing is unavailable.".
		assertEquals("Purchasing is unavailable.", event("JSBilling.error").getString("message"));

		// A recorded purchase shows up in the next query, with its sku, data and signature exactly
		// as given.
		billing.recordPurchase("gold", "{\"orderId\":\"o1\"}", "sig1");
		jsBilling.requestPurchasedItems("inapp", "t2");
		JSONArray items = event("JSBilling.purchasedItems").getJSONArray("items");
		assertEquals(1, items.length());
		assertEquals("gold", items.getJSONObject(0).getString("sku"));
		assertEquals("{\"orderId\":\"o1\"}", items.getJSONObject(0).getString("data"));
		assertEquals("sig1", items.getJSONObject(0).getString("signature"));

		billing.addProduct("gold", "{\"productId\":\"gold\",\"price\":\"1.00\"}");
		// Only products added to billing appear: "silver" was never added, so it is absent while
		// the response code is 0.
		jsBilling.requestItemInfo("inapp", "[\"gold\",\"silver\"]");
		JSONObject info = event("JSBilling.itemInfo");
		assertEquals(0, info.getInt("RESPONSE_CODE"));
		assertTrue(info.getString("DETAILS_LIST").contains("\"productId\":\"gold\""));
		assertTrue(!info.getString("DETAILS_LIST").contains("silver"));
	}

	@Test
	public void share_a_file_through_the_file_provider() throws Exception {
		start();
		JSFiles files = page("_JSFiles_");
		File note = new File(activity.getFilesDir(), "note.txt");
		files.write(note.getPath(), "shared");
		// share wraps ACTION_SEND in a chooser, with the type taken from the .txt extension. The
		// stream is a file-provider content URI whose first path segment, "files" or
		// "external_files", names the root the file lies under.
		files.share(note.getPath(), null);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("content://com.renbetro.app19487/files/note.txt", uri.toString());
		File external = new File(activity.getExternalFilesDir(null), "note.txt");
		files.write(external.getPath(), "shared");
		files.share(external.getPath(), null);
		send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("content://com.renbetro.app19487/external_files/note.txt",
				send.getParcelableExtra(Intent.EXTRA_STREAM).toString());

		File outside = File.createTempFile("outside", ".txt", new File("/tmp"));
		// A file outside those roots cannot be mapped, so no activity is started.
		files.share(outside.getPath(), null);
		assertNull(shadowOf(activity).getNextStartedActivity());
		outside.delete();
	}

	@Test
	public void the_page_reads_the_log() throws Exception {
		start();
		String pid = Integer.toString(android.os.Process.myPid());
		String mine = "12-11 11:11:11.111 " + pid + " " + pid + " I Tag: this process";
		// The other line contains this pid only inside longer numbers and in the message text.
		// With pid 123 its columns read 91235, so read(true) has to compare whole pid columns, and
		// keeps only the first line.
		String other = "12-11 11:11:11.111 9" + pid + "5 9" + pid + "5 I Tag: not process " + pid;
		// The test expects the LOGCAT_FILE environment variable to name the file whose text read()
		// returns.
		Files.write(Paths.get(System.getenv("LOGCAT_FILE")), (mine + "\n" + other + "\n").getBytes());
		JSLog log = page("_JSLog_");
		assertEquals(mine + "\n" + other + "\n", log.read(false));
		assertEquals(mine + "\n", log.read(true));
	}

	@Test
	public void reflection_from_the_page() throws Exception {
		start();
		JSReflect reflect = page("_JSReflect_");
		// newInstance answers with JSON whose "id" stands for the object kept on the Java side,
		// and later calls pass that id. Values go in and come out wrapped as {"value":...}.
		String sb = new JSONObject(reflect.newInstance("java.lang.StringBuilder", "[]")).getString("id");
		assertEquals("java.lang.StringBuilder", reflect.getClassName(sb));
		reflect.invoke(sb, "append", "[{\"value\":\"abc\"}]");
		assertEquals("{\"value\":\"abc\"}", reflect.invoke(sb, "toString", "[]"));
		// A class name in place of an id calls a static method: parseInt("42") gives {"value":42}.
		assertEquals("{\"value\":42}", reflect.invoke("java.lang.Integer", "parseInt", "[{\"value\":\"42\"}]"));
		assertTrue(reflect.getMethodNames("java.lang.Integer").contains("\"parseInt\""));
		// sqrt(2.25) is 1.5.
		assertEquals("{\"value\":1.5}", reflect.invoke("java.lang.Math", "sqrt", "[{\"value\":2.25}]"));
		// A null argument is accepted, here Exception's one-argument constructor.
		assertTrue(reflect.newInstance("java.lang.Exception", "[{\"value\":null}]").contains("\"id\""));

		// Point(1,2): setting y to 5 leaves x at 1.
		String point = new JSONObject(reflect.newInstance("android.graphics.Point", "[{\"value\":1},{\"value\":2}]"))
				.getString("id");
		reflect.setField(point, "y", "{\"value\":5}");
		assertEquals("{\"value\":5}", reflect.getField(point, "y"));
		assertEquals("{\"value\":1}", reflect.getField(point, "x"));

		// Failures come back as JSON whose "error" names the missing method or class.
		assertTrue(new JSONObject(reflect.invoke(sb, "nosuch", "[]")).getString("error").contains("nosuch"));
		assertTrue(new JSONObject(reflect.newInstance("no.such.Class", "[]")).getString("error").contains("no.such"));
		// After forget the id is dropped, and using it throws an Error whose message contains the
		// id.
		reflect.forget(sb);
		try {
			reflect.getClassName(sb);
			throw new AssertionError("forgotten id still answers");
		} catch (Error e) {
			assertTrue(e.getMessage().contains(sb));
		}
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void bitmaps() throws Exception {
		start();
		JSBitmaps bitmaps = page("_JSBitmaps_");
		File png = new File(activity.getFilesDir(), "in.png");
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(80, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		JSONObject bounds = new JSONObject(bitmaps.decodeBounds(png.getPath()));
		assertEquals(80, bounds.getInt("width"));
		assertEquals(40, bounds.getInt("height"));
		assertEquals("image/png", bounds.getString("mimeType"));

		File small = new File(activity.getFilesDir(), "small.png");
		// An 80x40 image fitted to a 20x20 box becomes 20x10, because the 2:1 shape is kept.
		assertTrue(bitmaps.resize(png.getPath(), small.getPath(), 1, 20, 20, 90));
		Bitmap resized = BitmapFactory.decodeFile(small.getPath());
		assertEquals(20, resized.getWidth());
		assertEquals(10, resized.getHeight());

		File thumb = new File(activity.getFilesDir(), "thumb.png");
		// The thumbnail is a 16x16 square even though the source is not square.
		assertTrue(bitmaps.toThumbnail(png.getPath(), thumb.getPath(), 16));
		assertEquals(16, BitmapFactory.decodeFile(thumb.getPath()).getWidth());
		assertEquals(16, BitmapFactory.decodeFile(thumb.getPath()).getHeight());
		// A missing source makes both calls return false.
		assertFalse(bitmaps.toThumbnail("/no/such.png", thumb.getPath(), 16));
		assertFalse(bitmaps.resize("/no/such.png", small.getPath(), 1, 20, 20, 90));
	}

	@Test
	public void clipboard() throws Exception {
		start();
		JSClipboard clipboard = page("_JSClipboard_");
		// The text lands on the system clipboard, and the page gets a clipboardChanged event.
		clipboard.setText("copied");
		assertEquals("copied", clipboard.getText());
		assertTrue(clipboard.hasText());
		event("clipboardChanged");
		assertEquals("copied", ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE))
				.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void downloads() throws Exception {
		start();
		JSDownload download = page("_JSDownload_");
		// startDownload takes JSON. The path is placed in the app's external files directory, the
		// title goes on the request, and the returned id is the request's id in the shadow.
		long id = download.startDownload("{\"url\":\"http://example.com/a.zip\",\"path\":\"a.zip\",\"title\":\"A\"}");
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		DownloadManager.Request req = shadowOf(dm).getRequest(id);
		assertEquals("http://example.com/a.zip", shadowOf(req).getUri().toString());
		assertEquals(Uri.fromFile(new File(activity.getExternalFilesDir(null), "a.zip")), shadowOf(req).getDestination());
		assertEquals("A", shadowOf(req).getTitle());
		// A status set on the request in the shadow is what checkDownloadStatus reports.
		shadowOf(req).setStatus(DownloadManager.STATUS_SUCCESSFUL);
		assertEquals(DownloadManager.STATUS_SUCCESSFUL, new JSONObject(download.checkDownloadStatus(id)).getInt("status"));
		// Without a url, startDownload returns 0 and sets lastError.
		assertEquals(0, download.startDownload("{\"path\":\"b.zip\"}"));
		assertNotNull(download.lastError());
		download.remove(id);
		assertNull(shadowOf(dm).getRequest(id));
	}

	@Test
	public void location() throws Exception {
		// Location permissions are granted before start().
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
				Manifest.permission.ACCESS_COARSE_LOCATION);
		start();
		LocationManager lm = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(60.17);
		here.setLongitude(24.94);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		JSLocation location = page("_JSLocation_");
		assertEquals(60.17, new JSONObject(location.getLastKnownLocation("gps")).getDouble("latitude"), 0);
		assertTrue(location.getProviders(false).contains("\"gps\""));
		// "{}" means the updates were registered. A simulated location then reaches the page as
		// locationChanged, and a null provider gives JSON with an error.
		assertEquals("{}", location.requestLocationUpdates("gps", 0, 0));
		here.setLatitude(61.5);
		shadowOf(lm).simulateLocation(here);
		assertEquals(61.5, event("locationChanged").getDouble("latitude"), 0);
		assertTrue(new JSONObject(location.requestLocationUpdates(null, 0, 0)).has("error"));
	}

	@Test
	public void sensors() throws Exception {
		start();
		SensorManager sm = (SensorManager) activity.getSystemService(Context.SENSOR_SERVICE);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sm).addSensor(accelerometer);
		JSSensors sensors = page("_JSSensors_");
		// Only a sensor present in SensorManager can be enabled; no heart-rate sensor was added,
		// so that call returns false.
		assertTrue(sensors.enableSensor(Sensor.TYPE_ACCELEROMETER));
		assertFalse(sensors.enableSensor(Sensor.TYPE_HEART_RATE));
		shadowOf(sm).sendSensorEventToListeners(
				SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, 3 }).build());
		JSONObject reading = event("onSensorChanged");
		assertEquals(Sensor.TYPE_ACCELEROMETER, reading.getInt("sensor"));
		assertEquals(3, reading.getJSONArray("values").getDouble(2), 0);

		// Pausing unregisters the listener. Resuming registers it again for the accelerometer
		// enabled earlier, and disableSensor then removes it.
		activity.onPause();
		event("onActivityPause");
		assertFalse(shadowOf(sm).hasListener(sensors));
		activity.onResume();
		event("onActivityResume");
		assertTrue(shadowOf(sm).hasListener(sensors, accelerometer));
		sensors.disableSensor(Sensor.TYPE_ACCELEROMETER);
		assertFalse(shadowOf(sm).hasListener(sensors, accelerometer));
	}

	@Test
	public void toast_vibrator_window_and_preferences() throws Exception {
		start();
		((JSToast) page("_JSToast_")).show("toasted");
		// The page's toast text is shown as is.
		assertEquals("toasted", ShadowToast.getTextOfLatestToast());
		JSVibrator vibrator = page("_JSVibrator_");
		Vibrator device = (Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE);
		// The duration is in milliseconds and reaches the vibrator unchanged; cancel stops it.
		vibrator.vibrate(250);
		assertTrue(shadowOf(device).isVibrating());
		assertEquals(250, shadowOf(device).getMilliseconds());
		vibrator.cancel();
		assertFalse(shadowOf(device).isVibrating());

		addInterface("_JSWindow_", "com.norteren.ab.JSWindow");
		// Setting a flag under its own mask turns on just that flag.
		int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
		((JSWindow) page("_JSWindow_")).setFlags(keepOn, keepOn);
		// idle lets any posted work run before the window flags are read.
		idle();
		assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);

		addInterface("_JSSharedPreferences_", "com.norteren.ab.JSSharedPreferences");
		JSSharedPreferences prefs = page("_JSSharedPreferences_");
		// Values are kept per preferences name. A missing key, or a different name, gives back the
		// default.
		prefs.putString("settings", "name", "Ann");
		assertEquals("Ann", prefs.getString("settings", "name", "none"));
		assertEquals("none", prefs.getString("settings", "missing", "none"));
		assertEquals("none", prefs.getString("other", "name", "none"));
	}

	@Test
	public void broadcasts_kept_for_the_page() throws Exception {
		start();
		// LocalStorage.init returns the hidden WebView, whose "jls" interface is fetched from the
		// shadow.
		WebView storage = (WebView) LocalStorage.init(activity);
		Object jls = shadowOf(storage).getJavascriptInterface("jls");
		// ret is found by reflection and called by hand with the key and the value that a read in
		// the page would hand back.
		java.lang.reflect.Method ret = jls.getClass().getMethod("ret", String.class, String.class);
		ret.setAccessible(true);
		Intent intent = new Intent("my.BROADCAST", Uri.parse("content://x/1")).putExtra("k", "v");
		// The receiver first asks the hidden view for android.broadcast through getItem. Once ret
		// supplies the stored value, it writes back an array holding the broadcast's action, data
		// and extras.
		new JSBroadcastReceiver().onReceive(activity, intent);
		idle();
		assertTrue(shadowOf(storage).getLastEvaluatedJavascript().contains("localStorage.getItem(\"android.broadcast\")"));
		ret.invoke(jls, "android.broadcast", "");
		JSONArray kept = stored(storage);
		assertEquals(1, kept.length());
		assertEquals("my.BROADCAST", kept.getJSONObject(0).getString("action"));
		assertEquals("content://x/1", kept.getJSONObject(0).getString("data"));
		assertEquals("v", kept.getJSONObject(0).getJSONObject("extras").getString("k"));

		// When one older entry is supplied, the new broadcast is appended after it, giving 2
		// entries.
		new JSBroadcastReceiver().onReceive(activity, intent);
		idle();
		ret.invoke(jls, "android.broadcast", "[{\"action\":\"old\"}]");
		kept = stored(storage);
		assertEquals(2, kept.length());
		assertEquals("old", kept.getJSONObject(0).getString("action"));
		assertEquals("my.BROADCAST", kept.getJSONObject(1).getString("action"));
	}

	// the array that the hidden web view was told to keep under android.broadcast
	private static JSONArray stored(WebView storage) throws Exception {
		// Lets the write posted after ret run before the last script is read.
		idle();
		String js = shadowOf(storage).getLastEvaluatedJavascript();
		String prefix = "localStorage.setItem(\"android.broadcast\",";
		assertTrue(js, js.startsWith(prefix));
		// For setItem("android.broadcast","[{...}]"), dropping the prefix and the final ")" leaves
		// the quoted string. Wrapping it in brackets and taking getString(0) undoes the quoting,
		// and the result is parsed as the array.
		return new JSONArray(new JSONArray("[" + js.substring(prefix.length(), js.length() - 1) + "]").getString(0));
	}
}
