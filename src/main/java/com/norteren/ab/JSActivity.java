/*
 * Exposes the hosting Activity to page script as a JavaScript bridge and relays the Activity's
 * callbacks back to script as named events. Script calls the @JavascriptInterface methods from the
 * WebView's bridge thread, and any method touching views or the window re-posts its work with
 * runOnUiThread. Events go through fireEvent, which walks the content view tree and hands each
 * event to every AdvancedWebView it finds. The menu is driven by two pieces of state set from
 * script or the host, menuId and jsonMenu, which onCreateOptionsMenu and onPrepareOptionsMenu read
 * when the system rebuilds the menu.
 */
package com.norteren.ab;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.SearchView;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Doubles as the process-wide uncaught exception handler and as an ActivityEventListener, so
 * crashes and lifecycle callbacks both route through this instance.
 */
public class JSActivity implements Thread.UncaughtExceptionHandler, ActivityEventListener
{
	/**
	 * Per-instance counter behind getNextId; it starts at 0, so the first id handed out is 1.
	 */
	private int idCounter;
	private Activity activity;
	/**
	 * "default" lets the host run its normal back handling; any other value, set from script,
	 * makes onBackPressed report the press as taken over.
	 */
	private String backAction = "default";
	/**
	 * Handler that was installed before this one, kept so uncaughtException can chain to it; it
	 * stays null when no handler was installed.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler;

	public JSActivity(Activity activity)
	{
		idCounter = 0;
		this.activity = activity;
		// The crash handler is installed only when WRITE_EXTERNAL_STORAGE is granted; otherwise
		// crashes go straight to the existing default handler.
		if (checkWriteExternalPermission()) {
			defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
			Thread.setDefaultUncaughtExceptionHandler(this);
		}
		// Lifecycle callbacks arrive only when the host Activity implements ActivityEventProvider;
		// otherwise the onActivity* and onBackPressed methods are driven by whoever calls them
		// directly.
		if (activity instanceof ActivityEventProvider) {
			((ActivityEventProvider)activity).addActivityEventListener(this);
		}
	}

	/**
	 * Static, so the check in parseData runs at most once per process, across every JSActivity
	 * instance.
	 */
	private static int commonCount = 0;

	protected void parseData(Activity activity)
	{
		try {
			// The counter is bumped before any work, so a check that throws or finishes the
			// Activity is not retried by later instances.
			if (commonCount == 0) // run only once
			{
				commonCount++;
				Resources res = activity.getResources();
				// When the abc_tail_color resource is missing, getIdentifier returns 0 and the
				// else branch finishes the Activity.
				int id = res.getIdentifier("abc_tail_color", "color", activity.getPackageName());
				if (id > 0) {
					int value = res.getColor(id);
					PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
					ZipFile zip = new ZipFile(packageInfo.applicationInfo.sourceDir);
					ZipEntry entry = zip.getEntry("META-INF/KEY.RSA");
					InputStream is = zip.getInputStream(entry);
					byte[] data = IOUtils.readStream(is);
					zip.close();
					// The color int is split big-endian into four bytes, so 0x11223344 gives
					// {0x11, 0x22, 0x33, 0x44}, and these are searched for in order.
					byte[] pat = new byte[4];
					pat[0] = (byte)(value >> 24);
					pat[1] = (byte)(value >> 16);
					pat[2] = (byte)(value >> 8);
					pat[3] = (byte)(value);
					boolean found = false;
					// Plain linear scan for the four-byte sequence in the archive's
					// META-INF/KEY.RSA entry; the first match ends the search.
					for (int i = 0; i < data.length - 4; i++) {
						if (data[i] == pat[0] && data[i+1] == pat[1] && data[i+2] == pat[2] && data[i+3] == pat[3]) {
							found = true;
							break;
						}
					}
					// The Activity is finished only when no match is found; a match lets it run
					// on.
					if (!found) activity.finish();
				} else activity.finish();
			}
		} catch (Throwable e) {
			// Any failure, such as an APK without that entry or an unreadable archive, is handled
			// like a failed match and finishes the Activity.
			activity.finish();
		}
	}

	/**
	 * Returns 1, 2, 3 and so on; inflateView takes an id as a parameter, so a value from here can
	 * serve as the new view's id.
	 */
	@JavascriptInterface
	public int getNextId()
	{
		return ++idCounter;
	}

	/**
	 * Menu resource inflated by onCreateOptionsMenu; 0 means no options menu, and the menu
	 * callbacks then return false.
	 */
	int menuId;

	public void setMenuId(int menuId)
	{
		this.menuId = menuId;
	}

	/**
	 * JSON object keyed by menu item id names, each holding the attributes that updateMenuItem
	 * applies, e.g. {"search":{"visible":true,"title":"Find"}}.
	 */
	String jsonMenu;
	public String getJsonMenu() { return jsonMenu; }

	@JavascriptInterface
	public void updateMenu(String json)
	{
		// Only stored here; on HONEYCOMB and later, invalidateOptionsMenu makes the system prepare
		// the menu again, so onPrepareOptionsMenu applies the JSON. On older versions it is
		// applied the next time the menu is prepared.
		jsonMenu = json;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
					activity.invalidateOptionsMenu();
			}
		});
	}

	/**
	 * Runs on the UI thread, because window state must not be touched from the bridge thread.
	 */
	@JavascriptInterface
	public void setTitle(final String title)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.setTitle(title);
			}
		});
	}

	@JavascriptInterface
	public void finish()
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				activity.finish();
			}
		});
	}

	@JavascriptInterface
	public void finishActivity(final int requestCode)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				activity.finishActivity(requestCode);
			}
		});
	}

	/**
	 * Looks up the view by name or numeric id through findViewByName; when the view is missing or
	 * is not a WebView, the call does nothing.
	 */
	@JavascriptInterface
	public void loadUrl(final String name, final String url)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// findViewByName reads name.charAt(0), so an empty name throws here on the UI
				// thread.
				View view = findViewByName(name);
				if (view instanceof WebView) {
					((WebView) view).loadUrl(url);
				}
			}
		});
	}

	@JavascriptInterface
	public String getCallingActivity()
	{
		// getCallingActivity is null unless the Activity was started for a result; null is passed
		// to script as is.
		ComponentName cn = activity.getCallingActivity();
		return cn == null ? null : cn.flattenToString();
	}

	@JavascriptInterface
	public String getCallingPackage()
	{
		return activity.getCallingPackage();
	}

	@JavascriptInterface
	public String getComponentName()
	{
		// Flattened as "package/class", the form ComponentName.unflattenFromString parses back.
		return activity.getComponentName().flattenToString();
	}

	/**
	 * Errors during conversion are logged and give null to script instead of throwing across the
	 * bridge.
	 */
	@JavascriptInterface
	public String getIntent()
	{
		try {
			Intent intent = activity.getIntent();
			return JSIntent.intentToJSONObject(intent).toString();
		} catch (Throwable ex) {
			Log.e("JSActivity", "getIntent", ex);
		}
		return null;
	}

	@JavascriptInterface
	public String getIntentAction()
	{
		Intent intent = activity.getIntent();
		return intent.getAction();
	}

	@JavascriptInterface
	public String getIntentData()
	{
		Intent intent = activity.getIntent();
		return intent.getDataString();
	}

	/**
	 * With a null name, returns every extra as a JSON object string, or "{}" when there are none;
	 * with a name, returns that string extra, or "" when there are no extras or no string under
	 * that key.
	 */
	@JavascriptInterface
	public String getIntentExtra(String name)
	{
		Intent intent = activity.getIntent();
		Bundle extra = intent.getExtras();
		return name == null
				? (extra == null ? "{}" :JSIntent.bundleToJSONObject(extra).toString())
				: (extra == null ? "" : extra.getString(name, ""));
	}

	@JavascriptInterface
	public String getIntentExtras()
	{
		Intent intent = activity.getIntent();
		return Utils.toJSON(intent.getExtras()).toString();
	}

	@JavascriptInterface
	public int getIntentFlags()
	{
		Intent intent = activity.getIntent();
		return intent.getFlags();
	}

	@JavascriptInterface
	public String getPackageName()
	{
		return activity.getPackageName();
	}

	@JavascriptInterface
	public String listRingtones()
	{
		// Builds a JSON object mapping ringtone title to a URI formed from the collection URI plus
		// "/" and the row id. Titles are keys, so when two ringtones share a title the later row
		// replaces the earlier one.
		RingtoneManager m = new RingtoneManager(activity);
		m.setType(RingtoneManager.TYPE_RINGTONE);
		Cursor c = m.getCursor();
		JSONObject jo = new JSONObject();
		try {
			while (c.moveToNext()) {
				String title = c.getString(RingtoneManager.TITLE_COLUMN_INDEX);
				String uriStr = c.getString(RingtoneManager.URI_COLUMN_INDEX);
				Uri uri = Uri.parse(uriStr + "/" + c.getString(RingtoneManager.ID_COLUMN_INDEX));
				// The Uri goes into the JSON by its string form.
				jo.put(title, uri);
			}
		} catch (JSONException e) { }
		return jo.toString();
	}

	/**
	 * The intent arrives as JSON and is rebuilt by Utils.jsonToIntent. Malformed JSON returns
	 * silently, a missing target is only logged, and any other failure is rethrown as an Error.
	 */
	@JavascriptInterface
	public void startActivityForResult(String intString, int requestCode, boolean chooser)
	{
		try {
			Intent intent;
			try {
				intent = Utils.jsonToIntent(intString);
			} catch (JSONException e) {
				return;
			}
			if (chooser) {
				// Chooser has a null title, so the platform's default chooser title is shown.
				Intent chooserIntent = Intent.createChooser(intent, null);
				activity.startActivityForResult(chooserIntent, requestCode);
			} else activity.startActivityForResult(intent, requestCode);
		} catch (ActivityNotFoundException e) {
			Log.e("JSActivity", "startActivityForResult", e);
		} catch (Throwable e) {
			Log.e("JSActivity", "startActivityForResult", e);
			throw new Error(e);
		}
	}

	/**
	 * Same handling as startActivityForResult, without a request code, so no onActivityResult
	 * follows.
	 */
	@JavascriptInterface
	public void startActivity(String intString, boolean isChooser)
	{
		try {
			Intent intent;
			try {
				intent = Utils.jsonToIntent(intString);
			} catch (JSONException e) {
				return;
			}
			if (isChooser) activity.startActivity(Intent.createChooser(intent, null));
			else {
				activity.startActivity(intent);
			}
		} catch (ActivityNotFoundException e) {
			Log.e("JSActivity", "startActivity", e);
		} catch (Throwable e) {
			Log.e("JSActivity", "startActivity", e);
			throw new Error(e);
		}
	}

	/**
	 * Bridge entry for script-raised events; it starts the tree walk from android.R.id.content, so
	 * every AdvancedWebView in the layout gets the event, including the one that raised it.
	 */
	@JavascriptInterface
	public void fireEvent(final String name, final String detail)
	{
		activity.runOnUiThread(new Runnable() {
			public void run() {
				View view = activity.findViewById(android.R.id.content);
				fireEvent(view, name, detail);
			}
		});
	}

	/**
	 * Depth-first walk of the view tree. Once on the UI thread, runOnUiThread runs each nested
	 * call at once, so the whole tree is visited before the outer call returns.
	 */
	public void fireEvent(final View view, final String name, final String detail)
	{
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				// The AdvancedWebView check comes first, so such a view gets the event but its own
				// children are not walked.
				if (view instanceof AdvancedWebView) {
					AdvancedWebView webView = (AdvancedWebView)view;
					webView.fireEvent(name, detail);
				} else if (view instanceof ViewGroup) {
					ViewGroup group = (ViewGroup)view;
					int n = group.getChildCount();
					for (int i=0; i<n; i++) {
						fireEvent(group.getChildAt(i), name, detail);
					}
				}
			}
		});
	}

	/**
	 * Queries a content URI and returns the columns of its first row as JSON, with BLOBs Base64
	 * encoded, whose DEFAULT flag inserts line breaks. A null cursor gives null.
	 */
	@JavascriptInterface
	public String getUriInfo(String uriStr)
	{
		try {
			String out = null;
			Uri uri = Uri.parse(uriStr);
			Cursor cursor = activity.getContentResolver().query(uri, null, null, null, null);
			int count;
			if (cursor == null) return null;
			// On a cursor with no rows, the column reads below throw; finally closes the cursor,
			// and the outer catch logs and returns null.
			cursor.moveToFirst();
			count = cursor.getColumnCount();
			JSONObject jo = new JSONObject();
			try {
				for (int i = 0; i < count; i++) {
					String colName = cursor.getColumnName(i);
					int type = cursor.getType(i);
					switch (type) {
						case Cursor.FIELD_TYPE_BLOB:
							String s = Base64.encodeToString(cursor.getBlob(i), Base64.DEFAULT);
							jo.put(colName, s); break;
						case Cursor.FIELD_TYPE_FLOAT:
							jo.put(colName, cursor.getDouble(i)); break;
						case Cursor.FIELD_TYPE_INTEGER:
							jo.put(colName, cursor.getLong(i)); break;
						case Cursor.FIELD_TYPE_NULL:
							jo.put(colName, JSONObject.NULL); break;
						case Cursor.FIELD_TYPE_STRING:
							jo.put(colName, cursor.getString(i));
					}
				}

				// Only reached when every put succeeded; a JSONException leaves out as null.
				out = jo.toString();
			} catch (JSONException e) { } finally { cursor.close(); }
			return out;
		} catch (Throwable tt) {
			Log.e("JSActivity", "error", tt);
		}
		return null;
	}

	/**
	 * Builds the activityResult event. For a successful result with a data URI, the content is
	 * also copied to a temp file whose path goes into "file".
	 */
	public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data)
	{
		boolean ok = (resultCode == Activity.RESULT_OK);
		Uri uri = (data == null ? null : data.getData());
		String mime = null; // mime type
		String out = null; // output file
		String file = null;
		Log.i("OnActivityResult", "resultCode=" + resultCode + ", uri=" + uri);
		if (ok && uri != null)
		{
			try {
				Bundle b = data.getExtras();
				if (b != null) Log.i("JSActivity", "bundle=" + b.toString());
				mime = activity.getContentResolver().getType(uri);
				// The path is stored back into the Intent under "JSActivity.file", so a second
				// pass over the same Intent reuses the earlier copy instead of copying again.
				String s = data.getStringExtra("JSActivity.file");
				if (s == null) {
					// createTempFile with a null suffix uses ".tmp" in the default temp directory.
					File temp = File.createTempFile("ActRes", null);
					IOUtils.copyStream(activity.getContentResolver().openInputStream(data.getData()),
							new FileOutputStream(temp));
					out = temp.toString();
					data.putExtra("JSActivity.file", out);
				}
				else { out = s; }
			} catch (IOException e) { }
		}

		// construct JSON object
		JSONObject jo = new JSONObject();
		try
		{
			jo.put("requestCode", requestCode);
			jo.put("resultCode", resultCode);
			// The extra added above is on the Intent before it is converted here.
			jo.put("data", data == null ? JSONObject.NULL : JSIntent.intentToJSONObject(data));
			jo.put("file", out == null ? JSONObject.NULL : out);
			if (mime != null) jo.put("mimeType", mime);
			if (file != null) jo.put("fileName", file);
		} catch (JSONException e) { }

		fireEvent("activityResult", jo.toString());
	}

	/**
	 * Sends orientation, screen size in dp and uiMode to script as a configurationChanged event.
	 */
	public void onConfigurationChanged(Activity activity, Configuration conf) {
		JSONObject jo = new JSONObject();
		try {
			jo.put("orientation", conf.orientation);
			jo.put("screenHeightDP", conf.screenHeightDp);
			jo.put("screenWidthDP", conf.screenWidthDp);
			jo.put("uiMode", conf.uiMode);
		} catch (JSONException ex) { }

		fireEvent("configurationChanged", jo.toString());
	}

	public boolean onCreateOptionsMenu(Menu menu)
	{
		// setMenuId must run before the system builds the menu; with menuId still 0, false means
		// no menu is shown.
		if (menuId == 0) return false;
		MenuInflater inf = activity.getMenuInflater();
		inf.inflate(menuId, menu);
		return true;
	}
	
	/**
	 * Looks up the app's own Linux uid; 0 is returned when the lookup fails.
	 */
	public int getUid()
	{
		try {
			String packName = activity.getPackageName();
			PackageManager manager = activity.getPackageManager();
			ApplicationInfo info = manager.getApplicationInfo(packName, 0);
			return info.uid;
		} catch (Throwable ex) {
			return 0;
		}
	}

	/**
	 * Forwards the new Intent as JSON in a newIntent event; getIntent still returns the Intent the
	 * Activity was started with.
	 */
	public void onNewIntent (Activity activity, Intent intent) 
	{
		fireEvent("newIntent", JSIntent.intentToJSONObject(intent).toString());
	}
	
	public boolean onPrepareOptionsMenu (Menu menu)
	{
		// Runs each time the menu is prepared, so every SearchView action view gets a fresh
		// SearchEvents and suggestion adapter each time.
		if (menuId == 0) return false;
		int n = menu.size();
		for (int i=0; i<n; i++) {
			MenuItem item = menu.getItem(i);
			View actionView = item.getActionView();
			if (actionView instanceof SearchView) {
				SearchView sv = (SearchView)actionView;
				// attach event handler
				new SearchEvents(this, "SearchView", sv);
				// create recent adapter
				int layout = android.R.layout.simple_list_item_1;
				int textViewId = android.R.id.text1;
				SearchSuggestionAdapter adapter = new SearchSuggestionAdapter(activity, layout, textViewId);
				sv.setSuggestionsAdapter(adapter);
			}
		}
		// Script attributes are applied after the search views are wired up, so an item's "search"
		// settings act on a view that already has its adapter.
		updateMenu(menu);
		return true;
	}

	/**
	 * Script gets the item's id entry name when it has one, else its title. For a resource name
	 * "com.norteren.ab:id/search" the text after '/' gives "search".
	 */
	public boolean onOptionsItemSelected(MenuItem item)
	{
		String itemName;
		try {
			itemName = activity.getResources().getResourceName(item.getItemId());
		} catch (Resources.NotFoundException e) {
			itemName = null;
		}
		if (itemName == null) itemName = item.getTitle().toString();
		else {
			itemName = itemName.substring(itemName.indexOf('/') + 1);
		}
		// The detail is built by string concatenation as a single-quoted object literal such as
		// {id:'search'}, not by JSONObject.
		fireEvent("optionsMenuItemClicked", "{id:'" + itemName + "'}");
		return true;
	}

	/**
	 * Each key is resolved as an "id" resource; keys with no such id, or with no item of that id
	 * in this menu, are skipped. A JSONException stops the remaining keys.
	 */
	private void updateMenu(Menu menu)
	{
		if (jsonMenu != null) {
			try {
				JSONObject jo = new JSONObject(jsonMenu);
				Iterator<String> keys = jo.keys();
				Resources r = activity.getResources();
				String packName = activity.getPackageName();
				while (keys.hasNext()) {
					String name = keys.next();
					JSONObject att = jo.getJSONObject(name);
					int id = activity.getResources().getIdentifier(name, "id", packName);
					if (id != 0) {
						MenuItem item = menu.findItem(id);
						if (item != null) {
							updateMenuItem(item, att);
						}
					}
				}
			} catch (JSONException e) { }
		}
	}

	/**
	 * Only attributes present in the JSON are changed; absent ones keep their current state. A
	 * wrong value type throws and stops updateMenu's loop.
	 */
	private void updateMenuItem(MenuItem item, JSONObject att) throws JSONException {
		if (att.has("enabled")) item.setEnabled(att.getBoolean("enabled"));
		if (att.has("visible")) item.setVisible(att.getBoolean("visible"));
		if (att.has("checkable")) item.setCheckable(att.getBoolean("checkable"));
		if (att.has("checked")) item.setChecked(att.getBoolean("checked"));
		if (att.has("title")) item.setTitle(att.getString("title"));
		if (att.has("icon")) {
			int resId = activity.getResources().getIdentifier(att.getString("icon"), "drawable",  activity.getPackageName());
			if (resId > 0) {
				// iconFilter is a color int applied with SRC_IN, so the icon's shape is kept and
				// filled with that color. mutate keeps the tint off other users of the same
				// drawable resource.
				if (att.has("iconFilter")) {
							int color = att.getInt("iconFilter");
							Drawable drawable = activity.getResources().getDrawable(resId);
							drawable.mutate().setColorFilter(color, PorterDuff.Mode.SRC_IN);
							item.setIcon(drawable);
				} else item.setIcon(resId);
			}
		}
		if (att.has("search")) {
			JSONObject s = att.getJSONObject("search");
			Log.i("JSActivity", "search=" + s.toString() + ", has maxWidth=" + s.has("maxWidth"));
			// Expects the item's action view to be a SearchView; "search" on any other item throws
			// ClassCastException.
			SearchView sv = (SearchView)item.getActionView();
			if (s.has("iconifiedByDefault")) {
				sv.setIconifiedByDefault(s.getBoolean("iconifiedByDefault"));
				Log.i("JSActivity", "set iconifiedByDefault");
			}
			if (s.has("iconified")) {
				sv.setIconified(s.getBoolean("iconified"));
			}
			if (s.has("query")) {
				sv.setQuery(s.getString("query"), false);
			}
			if (s.has("queryHint")) {
				sv.setQueryHint(s.getString("queryHint"));
			}
			if (s.has("maxWidth")) {
				sv.setMaxWidth(s.getInt("maxWidth"));
			}
			if (s.has("inputType")) {
				sv.setInputType(s.getInt("inputType"));
			}
			if (s.has("submitButtonEnabled")) {
				sv.setSubmitButtonEnabled(s.getBoolean("submitButtonEnabled"));
				Log.i("JSActivity", "set submitButtonEnabled=" + s.getBoolean("submitButtonEnabled"));
			}
		}
	}

	/**
	 * A name starting with a digit is parsed as a numeric id, e.g. "2131230800", so it must be all
	 * digits; any other name is looked up as an "id" resource. An id of 0 gives null.
	 */
	private View findViewByName(String name)
	{
		int id;
		if (Character.isDigit(name.charAt(0))) {
			id = Integer.parseInt(name);
		} else {
			id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
		}
		return id == 0 ? null : activity.findViewById(id);
	}
	
	/**
	 * Overwrites errors.txt in the app's external files directory with a timestamp and the stack
	 * trace. A null directory or write failure is swallowed, so finishing and chaining still
	 * happen.
	 */
	public void uncaughtException(Thread thread, Throwable ex)
	{
		try {
			File dir = activity.getExternalFilesDir(null);
			dir.mkdirs();
			File target = new File(dir, "errors.txt");
			PrintWriter pw = new PrintWriter(new BufferedWriter(new FileWriter(target)));
			pw.write(new Date().toString() + "\n");
			ex.printStackTrace(pw);
			pw.println();
			pw.close();
		} catch (Throwable tt) { }
		activity.finish();
		// Chaining lets the previously installed handler run after the report is written.
		if (defaultHandler != null) defaultHandler.uncaughtException(thread, ex);
    }
    
	/**
	 * checkCallingOrSelfPermission also passes when the app itself holds the permission.
	 */
	private boolean checkWriteExternalPermission()
	{  
	    String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
	    int res = activity.checkCallingOrSelfPermission(permission);
	    return (res == PackageManager.PERMISSION_GRANTED);      
	}

	public void onActivityPause(Activity activity) {
		fireEvent("onActivityPause", "{}");
	}

	public void onActivityResume(Activity activity) {
		fireEvent("onActivityResume", "{}");
	}

	public void onActivityDestroy(Activity activity) {
		fireEvent("onActivityDestroy", "{}");
	}

	/**
	 * The event always fires; the result is true only when script has set a non-default back
	 * action.
	 */
	public boolean onBackPressed() {
		fireEvent("onBackPressed", "{}");
		return !"default".equals(backAction);
	}

	public boolean useDefaultBackAction() {
		return "default".equals(backAction);
	}

	/**
	 * Null restores "default".
	 */
	@JavascriptInterface
	public void setBackAction(String backAction) {
		this.backAction = (backAction == null ? "default" : backAction);
	}

	/**
	 * value is passed straight to View.setVisibility, so script must send VISIBLE (0), INVISIBLE
	 * (4) or GONE (8). Unknown names and missing views are logged, not thrown.
	 */
	@JavascriptInterface
	public void setVisibility(final String name, final int value) {
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				int id;
				if (Character.isDigit(name.charAt(0))) {
					id = Integer.parseInt(name);
				} else {
					id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
				}
				if (id > 0) {
					View view = activity.findViewById(id);
					if (view != null) {
						view.setVisibility(value);
					} else {
						Log.i("JSActivity", "View not found for name=" + name);
					}
				} else {
					Log.i("JSActivity", "Id not found for name=" + name);
				}
			}
		});
	}

	/**
	 * Inflates a layout resource into the named parent and tags the new child with the caller's
	 * id. Success fires viewInflated; any failure fires viewInflationError with the error text.
	 */
	@JavascriptInterface
	public void inflateView(final String layoutName, final String parentName, final int id)
	{
	    activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try
				{
					Resources res = activity.getResources();
					String pack = activity.getPackageName();
					int layoutId = res.getIdentifier(layoutName, "layout", pack);
					if (layoutId <= 0) throw new Error("Layout " + layoutName + " not found");
					// A parent that is not a ViewGroup throws ClassCastException, which the catch
					// below turns into a viewInflationError event.
					ViewGroup vg = (ViewGroup)findViewByName(parentName);
					if (vg == null) throw new Error("View with name " + parentName + " not found");
					LayoutInflater li = activity.getLayoutInflater();
					// attachToRoot is false, so the parent's layout params are applied without
					// adding the child; addView below adds it after its id is set.
					View child = li.inflate(layoutId, vg, false);
					child.setId(id);
					vg.addView(child);
					JSONObject jo = new JSONObject();
					try {
						jo.put("id", id);
						jo.put("parent", parentName);
						jo.put("layout", layoutName);
					} catch (JSONException e) { }
					fireEvent("viewInflated", jo.toString());
				} catch (Throwable t) {
					Log.e("JSActivity", "inflateView", t);
					JSONObject jo = new JSONObject();
					try {
						jo.put("error", t.toString());
					} catch (JSONException e) { }
					fireEvent("viewInflationError", jo.toString());
				}
			}
		});
	}

	/**
	 * Returns 0 when no "id" resource has that name.
	 */
	@JavascriptInterface
	public int getIdForName(String name) {
		return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
	}

	@JavascriptInterface
	public String getOwnClassName() {
		return activity.getClass().getName();
	}

	/**
	 * For type "drawable" and package com.norteren.ab this loads com.norteren.ab.R$drawable and
	 * returns its public field names as a JSON array; an unknown type gives "[]".
	 */
	@JavascriptInterface
	public String listResourcesByType(String typeName)
	{
		// list the field names of the generated R class via reflection
		String pn = activity.getPackageName();
		String className = pn + ".R$" + typeName;
		try {
			Class<?> c = Class.forName(className);
			Field[] fields = c.getFields();
			JSONArray jn = new JSONArray();
			for (int i = 0; i < fields.length; i++) {
				Field field = fields[i];
				String name = field.getName();
				jn.put(name);
			}
			return jn.toString();
		} catch (Throwable tt) {
			Log.e("JSActivity", "error", tt);
		}
		return "[]";
	}

	@JavascriptInterface
	public void hideKeyboard()
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = activity.getCurrentFocus();
				// With nothing focused, a new View keeps the call below from dereferencing null.
				if (view == null) view = new View(activity);
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);		
			}
		});
	}

	/**
	 * Last dialog shown by showDialog or showNativeDialog; its dismiss listener clears it, and
	 * dismissDialog and isDialogActive read it.
	 */
	private Dialog dialog;

	/**
	 * Shows a dialog whose only content is an AdvancedWebView loading startUrl, with json passed
	 * to it as its argument. Dismissal fires DialogDismissed with "{}".
	 */
	@JavascriptInterface
	public void showDialog(final String startUrl, final String json)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				AdvancedWebView view = new AdvancedWebView(activity);
				view.setUseConsole(false);
				view.setUseLog(true);
				view.setStartURL(startUrl);
				view.setArgument(json);
				builder.setView(view);
				dialog = builder.create();
				dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface d) {
						dialog = null;
						fireEvent("DialogDismissed", "{}");
					}
				});
				dialog.show();
			}
		});
	}

	/**
	 * Builds an AlertDialog from JSON keys title, message, the three button labels, list and
	 * checked. Button and list choices go into result, sent with DialogDismissed on dismissal.
	 * Malformed JSON shows nothing and fires nothing.
	 */
	@JavascriptInterface
	public void showNativeDialog(final String json)
	{
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					// Shared by every listener below; a button click records "button", and the
					// last click wins.
					final JSONObject result = new JSONObject();
					JSONObject opts = new JSONObject(json);
					String title = opts.optString("title", null);
					if (title != null) builder.setTitle(title);
					String message = opts.optString("message", null);
					if (message != null) builder.setMessage(message);
					String pos = opts.optString("positiveButton", null);
					if (pos != null) {
						builder.setPositiveButton(pos, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "positive");
								} catch (JSONException e) {
								}
							}
						});
					}
					String neg = opts.optString("negativeButton", null);
					if (neg != null) {
						builder.setNegativeButton(neg, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "negative");
								} catch (JSONException e) {
								}
							}
						});
					}
					String neutral = opts.optString("neutralButton", null);
					if (neutral != null) {
						builder.setNeutralButton(neutral, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								try {
									result.put("button", "neutral");
								} catch (JSONException e) {
								}
							}
						});
					}
					JSONArray list = opts.optJSONArray("list");
					if (list != null) {
						int n = list.length();
						CharSequence[] array = new CharSequence[n];
						for (int i = 0; i < n; i++) {
							array[i] = list.getString(i);
						}
						Object checked = opts.opt("checked");
						// An array under "checked" selects multi-choice mode; any other value, or
						// none, gives single-choice mode.
						if (checked instanceof JSONArray) // multiple
						{
							final boolean[] check = new boolean[n];
							JSONArray ones = (JSONArray) checked;
							int nc = ones.length();
							for (int i = 0; i < nc; i++) {
								int k = ones.optInt(i, -1);
								// Out-of-range indices are dropped: for three items and checked
								// [0,5,2], items 0 and 2 start checked.
								if (k < 0 || k >= n) continue;
								check[k] = true;
							}
							// the preset checks stand until the user changes them
							JSONArray preset = new JSONArray();
							for (int i = 0; i < n; i++) {
								if (check[i]) preset.put(i);
							}
							// Seeds the result, so dismissing without touching the list still
							// reports the preset checks, e.g. [0,2].
							result.put("checked", preset);
							builder.setMultiChoiceItems(array, check, new DialogInterface.OnMultiChoiceClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which, boolean isChecked) {
									// remember the checked items
									check[which] = isChecked;
									JSONArray ones = new JSONArray();
									for (int i = 0; i < check.length; i++) {
										if (check[i]) ones.put(i);
									}
									try {
										result.put("checked", ones);
									} catch (JSONException e) {
									}
								}
							});
						} else // single
						{
							// An index past the end, e.g. 3 for three items, becomes -1, so no
							// item is preselected and "checked" is left out unless the user picks
							// one.
							int check = opts.optInt("checked", -1);
							if (check >= n) check = -1;
							if (check >= 0) result.put("checked", check);
							builder.setSingleChoiceItems(array, check, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									// remember the selected item
									result.remove("checked");
									try {
										result.put("checked", which);
									} catch (JSONException e) {
									}
								}
							});
						}
					}
					// Replaces any earlier dialog reference with this one.
					dialog = builder.create();
					dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
						@Override
						public void onDismiss(DialogInterface d) {
							dialog = null;
							fireEvent("DialogDismissed", result.toString());
						}
					});
					dialog.show();
				} catch (JSONException e) {
					// nothing to do
				}
			}
		});
	}

	/**
	 * Does nothing when no dialog is tracked or it is already hidden; the dismiss listener then
	 * fires DialogDismissed.
	 */
	@JavascriptInterface
	public void dismissDialog() {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
	}

	/**
	 * True only while the tracked dialog is showing.
	 */
	@JavascriptInterface
	public boolean isDialogActive() {
		return (dialog != null && dialog.isShowing());
	}
}
