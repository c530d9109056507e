/*
 * Callback set for Activity events: results, resume, pause, destroy, new intents and configuration
 * changes, each call passing the Activity concerned with its data.
 */
package com.norteren.ab;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

public interface ActivityEventListener {

	void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
	
	void onActivityResume(Activity activity);

	void onActivityPause(Activity activity);

	void onActivityDestroy(Activity activity);

	void onNewIntent(Activity activity, Intent intent);

	void onConfigurationChanged(Activity activity, Configuration newConfig);
	
}
