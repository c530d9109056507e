/*
 * Hosts the page and connects it to the Android activity lifecycle. onCreate builds the JSActivity
 * and has it parse its data, informs LockedApp, sets the menu resource, and only then inflates the
 * layout, finally attaching the LocalStorage view hidden. Lifecycle callbacks are fanned out to
 * registered ActivityEventListeners over a snapshot of the list, while menu and back-key handling
 * is delegated to the JSActivity.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.norteren.lock.LockedApp;
import com.renbetro.app19487.R;

import java.util.ArrayList;

public class MainActivity extends Activity implements JSActivityProvider, ActivityEventProvider
{
	private JSActivity jsActivity;
	/**
	 * Listeners registered through addActivityEventListener. Duplicates are kept, and remove drops
	 * one occurrence per call.
	 */
	private final ArrayList<ActivityEventListener> listeners=new ArrayList<ActivityEventListener>();

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// the web view asks for the JSActivity while it is built
		jsActivity=new JSActivity(this);
		jsActivity.parseData(this);
		LockedApp.inform(this);
		jsActivity.setMenuId(R.menu.main);
		setContentView(R.layout.main);
		View storage=LocalStorage.init(this);
		// addContentView throws IllegalStateException for a view that already has a parent, so the
		// view is detached from any earlier parent first.
		if (storage.getParent()!=null) ((ViewGroup)storage.getParent()).removeView(storage);
		storage.setVisibility(View.GONE);
		// GONE together with 0x0 layout params keeps the view in the hierarchy while it takes no
		// space.
		addContentView(storage,new ViewGroup.LayoutParams(0,0));
	}

	@Override
	public Object getJSActivity()
	{
		return jsActivity;
	}

	@Override
	public void addActivityEventListener(ActivityEventListener listener)
	{
		listeners.add(listener);
	}

	@Override
	public void removeActivityEventListener(ActivityEventListener listener)
	{
		listeners.remove(listener);
	}

	private ArrayList<ActivityEventListener> listeners()
	{
		// Dispatch iterates this copy, so a listener can add or remove listeners during a callback
		// without a ConcurrentModificationException.
		return new ArrayList<ActivityEventListener>(listeners);
	}

	@Override
	protected void onActivityResult(int requestCode,int resultCode,Intent data)
	{
		super.onActivityResult(requestCode,resultCode,data);
		for (ActivityEventListener l:listeners()) l.onActivityResult(this,requestCode,resultCode,data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		for (ActivityEventListener l:listeners()) l.onActivityResume(this);
	}

	@Override
	protected void onPause()
	{
		// Pause and destroy notify listeners before super, while the activity is still fully
		// alive. The other callbacks notify after super.
		for (ActivityEventListener l:listeners()) l.onActivityPause(this);
		super.onPause();
	}

	@Override
	protected void onDestroy()
	{
		for (ActivityEventListener l:listeners()) l.onActivityDestroy(this);
		// Billing cleanup runs after the listeners have seen the destroy.
		JSBilling.destroy(this);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		for (ActivityEventListener l:listeners()) l.onNewIntent(this,intent);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		for (ActivityEventListener l:listeners()) l.onConfigurationChanged(this,newConfig);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return jsActivity.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		return jsActivity.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return jsActivity.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{
		// When the JSActivity does not consume the key, the default behaviour runs, which normally
		// finishes the activity.
		if (!jsActivity.onBackPressed()) super.onBackPressed();
	}
}
