/*
 * Keeps recent search queries, newest first, as a JSON array string in private SharedPreferences,
 * and offers those that begin with the typed text as suggestion rows. addRecentQuery rewrites the
 * whole stored list with the new query in front. runQueryOnBackgroundThread reads the list back
 * into a two-column cursor. convertToString and bindView both take the query text from column 1 of
 * that cursor.
 */
package com.norteren.ab;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;

// The recent queries that begin with what is typed; the queries are kept in the app's SharedPreferences
public class SearchSuggestionAdapter extends CursorAdapter {

	private static final String PREFS = "SearchSuggestions";
	private static final String KEY = "recent";

	private final int layout;
	private final int textViewId;

	public SearchSuggestionAdapter(Context context, int layout, int textViewId) {
		// The adapter starts with no cursor; rows come only from runQueryOnBackgroundThread when a
		// filter runs.
		super(context, null, 0);
		this.layout = layout;
		this.textViewId = textViewId;
	}

	private static JSONArray recentQueries(Context context) {
		try {
			// A missing key falls back to the text "[]", an empty list; stored text that does not
			// parse also gives an empty list through the catch.
			return new JSONArray(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY, "[]"));
		} catch (JSONException e) {
			return new JSONArray();
		}
	}

	// The query goes first, and only once
	public static void addRecentQuery(Context context, String query) {
		JSONArray old = recentQueries(context);
		JSONArray ja = new JSONArray();
		ja.put(query);
		// Any older copy of the query is dropped, so for example old ["dog","cat"] plus query
		// "cat" becomes ["cat","dog"].
		for (int i = 0; i < old.length(); i++) {
			if (!query.equals(old.optString(i)))
				ja.put(old.optString(i));
		}
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		// commit writes synchronously, so a read right after this sees the new list.
		sp.edit().putString(KEY, ja.toString()).commit();
	}

	@Override
	public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
		// A null constraint becomes an empty prefix, which every stored query matches.
		String prefix = constraint == null ? "" : constraint.toString();
		// CursorAdapter needs the "_id" column; it holds the array index, and "query" is column 1,
		// which the methods below read.
		MatrixCursor cursor = new MatrixCursor(new String[] { "_id", "query" });
		JSONArray ja = recentQueries(mContext);
		for (int i = 0; i < ja.length(); i++) {
			String query = ja.optString(i);
			// The match is case-sensitive: "Ca" does not match "cats".
			if (query.startsWith(prefix))
				cursor.addRow(new Object[] { i, query });
		}
		return cursor;
	}

	@Override
	public CharSequence convertToString(Cursor cursor) {
		return cursor.getString(1);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		// attachToRoot is false because the list view attaches the row itself.
		return LayoutInflater.from(context).inflate(layout, parent, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		((TextView) view.findViewById(textViewId)).setText(cursor.getString(1));
	}
}
