/*
 * Supplies one object, typed only as Object, through getJSActivity.
 */
package com.norteren.ab;

public interface JSActivityProvider {
	
	Object getJSActivity();
	
}
