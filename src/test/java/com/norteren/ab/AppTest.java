/*
 * Robolectric tests start the activity and check both directions between Android and the page.
 * They cover the start page and the registered interface objects, and lifecycle calls, activity
 * results and new intents arriving as page events. They also cover the options menu with its
 * search suggestions, intents built from page JSON, and page downloads handed to DownloadManager.
 */
package com.norteren.ab;

import static com.norteren.ab.StartApp.activity;
import static com.norteren.ab.StartApp.event;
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
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.CursorAdapter;
import android.widget.PopupMenu;
import android.widget.SearchView;

import com.renbetro.app19487.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

	@Test
	public void start_loads_the_start_page_in_trusted_mode() {
		start();
		assertEquals("file:///android_asset/index.html", shadowOf(webView()).getLastLoadedUrl());
		// Each name in StartApp.NAMES must resolve to an interface object after start.
		for (String name : StartApp.NAMES)
			assertNotNull(name, page(name));
		// Compared by identity, so the page's JSActivity is the very object the activity holds.
		assertTrue(page("_JSActivity_") == activity.getJSActivity());
		assertNotNull(LocalStorage.getInstance());
	}

	@Test
	public void activity_events_reach_the_page() throws Exception {
		start();
		activity.onPause();
		event("onActivityPause");
		File chosen = new File(activity.getFilesDir(), "chosen.txt");
		Files.write(chosen.toPath(), "chosen bytes".getBytes());
		// The chosen file is copied: the event gives a different path with the same bytes.
		activity.onActivityResult(5, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(chosen)));
		JSONObject result = event("activityResult");
		assertEquals(5, result.getInt("requestCode"));
		File copy = new File(result.getString("file"));
		assertFalse(copy.equals(chosen));
		assertEquals("chosen bytes", new String(Files.readAllBytes(copy.toPath())));
		// A cancelled result with no intent still fires activityResult, with a null file.
		activity.onActivityResult(6, Activity.RESULT_CANCELED, null);
		assertTrue(event("activityResult").isNull("file"));
		activity.onNewIntent(new Intent("my.NEW"));
		assertEquals("my.NEW", event("newIntent").getString("action"));
		activity.onConfigurationChanged(activity.getResources().getConfiguration());
		event("configurationChanged");
	}

	@Test
	public void options_menu_from_the_page() throws Exception {
		start();
		Menu menu = new PopupMenu(activity, webView()).getMenu();
		assertTrue(activity.onCreateOptionsMenu(menu));
		JSActivity jsActivity = page("_JSActivity_");
		// updateMenu takes JSON keyed by the item's id name. The change shows up at the next
		// onPrepareOptionsMenu, which sets the title to "Find" and disables the item.
		jsActivity.updateMenu("{\"search\":{\"title\":\"Find\",\"enabled\":false}}");
		activity.onPrepareOptionsMenu(menu);
		MenuItem item = menu.findItem(R.id.search);
		assertEquals("Find", item.getTitle().toString());
		assertFalse(item.isEnabled());

		shadowOf(activity).clickMenuItem(R.id.search);
		assertEquals("search", event("optionsMenuItemClicked").getString("id"));
		// A menu item added without an id is reported to the page by its title.
		activity.onOptionsItemSelected(menu.add("Added"));
		assertEquals("Added", event("optionsMenuItemClicked").getString("id"));

		SearchView sv = (SearchView) item.getActionView();
		// Submitting reports the query to the page and stores it as a recent query. After the menu
		// is prepared again, the suggestion adapter offers "cats" for the prefix "ca" and nothing
		// for "dogs".
		sv.setQuery("cats", true);
		assertEquals("cats", event("SearchView.queryTextSubmit").getString("query"));
		activity.onPrepareOptionsMenu(menu);
		CursorAdapter adapter = sv.getSuggestionsAdapter();
		Cursor cursor = adapter.runQueryOnBackgroundThread("ca");
		assertTrue(cursor.moveToFirst());
		assertEquals("cats", adapter.convertToString(cursor));
		assertEquals(0, adapter.runQueryOnBackgroundThread("dogs").getCount());
	}

	@Test
	public void intents_from_json() throws Exception {
		start(new Intent("my.ACTION", Uri.parse("content://x/1")).putExtra("n", 3).putExtra("s", "t"));
		JSActivity jsActivity = page("_JSActivity_");
		assertEquals("my.ACTION", jsActivity.getIntentAction());
		assertEquals("t", jsActivity.getIntentExtra("s"));
		// getIntent gives the starting intent as JSON, and Utils.jsonToIntent rebuilds it with its
		// action, data and typed extra n=3.
		Intent back = Utils.jsonToIntent(jsActivity.getIntent());
		assertEquals("my.ACTION", back.getAction());
		assertEquals("content://x/1", back.getDataString());
		assertEquals(3, back.getIntExtra("n", 0));

		jsActivity.startActivity("{\"action\":\"android.intent.action.VIEW\",\"data\":\"http://example.com/a\","
				+ "\"extras\":{\"k\":\"v\"}}", false);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://example.com/a", started.getDataString());
		assertEquals("v", started.getStringExtra("k"));

		// The true flag wraps the intent in a chooser.
		jsActivity.startActivityForResult("{\"action\":\"android.intent.action.PICK\"}", 9, true);
		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());

		// Malformed JSON starts nothing.
		jsActivity.startActivity("{not json", false);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// With checkActivities on, the shadow throws for intents that no activity handles. The two
		// calls below must neither crash the test nor finish the activity.
		shadowOf(activity.getApplication()).checkActivities(true);
		jsActivity.startActivity("{\"action\":\"no.such.ACTION\"}", false);
		jsActivity.startActivityForResult("{\"action\":\"no.such.ACTION\"}", 10, false);
		assertFalse(activity.isFinishing());
	}

	@Test
	public void page_download_reaches_download_manager() {
		start();
		// A network URL becomes one DownloadManager request, saved under Download with the file
		// name taken from the URL.
		shadowOf(webView()).getDownloadListener().onDownloadStart("http://example.com/files/report.pdf", "agent",
				null, "application/pdf", 100);
		DownloadManager dm = (DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE);
		ShadowDownloadManager sdm = shadowOf(dm);
		assertEquals(1, sdm.getRequestCount());
		DownloadManager.Request req = sdm.getRequest(0);
		assertEquals("http://example.com/files/report.pdf", shadowOf(req).getUri().toString());
		assertEquals("application/pdf", shadowOf(req).getMimeType());
		assertTrue(shadowOf(req).getDestination().toString().endsWith("/Download/report.pdf"));
		// A blob: URL is not a network URL, so the request count stays at 1.
		shadowOf(webView()).getDownloadListener().onDownloadStart("blob:file:///5f0c", "agent", null, "text/plain", 4);
		assertEquals(1, sdm.getRequestCount());
	}
}
