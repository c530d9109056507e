/*
 * Bridges one SearchView to the page. The constructor registers the instance as the view's query,
 * close and suggestion listener. A submit records the query through
 * SearchSuggestionAdapter.addRecentQuery and then fires the event with a {"query": ...} payload. A
 * suggestion click resubmits the row's text, which goes back through onQueryTextSubmit.
 */
package com.norteren.ab;

import android.database.Cursor;
import android.widget.SearchView;

import org.json.JSONException;
import org.json.JSONObject;

// Fires the SearchView's events in the page as <name>.queryTextSubmit, <name>.queryTextChange and <name>.close
public class SearchEvents implements SearchView.OnQueryTextListener, SearchView.OnCloseListener,
		SearchView.OnSuggestionListener {

	private final JSActivity jsActivity;
	private final String name;
	private final SearchView searchView;

	public SearchEvents(JSActivity jsActivity, String name, SearchView searchView) {
		this.jsActivity = jsActivity;
		this.name = name;
		this.searchView = searchView;
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);
		searchView.setOnSuggestionListener(this);
	}

	private void fireQueryEvent(String event, String query) {
		JSONObject jo = new JSONObject();
		try {
			// A null query makes put drop the key, so the payload becomes "{}".
			jo.put("query", query);
		} catch (JSONException e) { }
		jsActivity.fireEvent(name + "." + event, jo.toString());
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		SearchSuggestionAdapter.addRecentQuery(searchView.getContext(), query);
		fireQueryEvent("queryTextSubmit", query);
		// Returning true tells the SearchView the submit is handled, so it skips its own default
		// search action.
		return true;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		fireQueryEvent("queryTextChange", newText);
		return false;
	}

	@Override
	public boolean onClose() {
		jsActivity.fireEvent(name + ".close", "{}");
		// Returning false lets the SearchView do its default close handling.
		return false;
	}

	@Override
	public boolean onSuggestionSelect(int position) {
		return false;
	}

	@Override
	public boolean onSuggestionClick(int position) {
		Cursor cursor = searchView.getSuggestionsAdapter().getCursor();
		if (cursor == null || !cursor.moveToPosition(position))
			return false;
		// Takes column 1 of the clicked row. With submit set to true, setQuery calls
		// onQueryTextSubmit, so the query is recorded and the event fires.
		searchView.setQuery(cursor.getString(1), true);
		return true;
	}
}
