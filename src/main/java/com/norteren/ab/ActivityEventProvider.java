/*
 * Lets ActivityEventListener objects be registered for Activity events and removed again.
 */
package com.norteren.ab;

public interface ActivityEventProvider {

	void addActivityEventListener(ActivityEventListener listener);
	
	void removeActivityEventListener(ActivityEventListener listener);
	
}
