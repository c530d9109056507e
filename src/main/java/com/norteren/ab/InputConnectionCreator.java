/*
 * Builds the InputConnection for an editor, with editor settings written into outAttrs.
 */
package com.norteren.ab;

import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

public interface InputConnectionCreator {
	
	public InputConnection createInputConnection(EditorInfo outAttrs);
	
}
