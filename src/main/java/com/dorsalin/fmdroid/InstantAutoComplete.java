package com.dorsalin.fmdroid;

import android.content.Context;
import android.graphics.Rect;
import android.widget.AutoCompleteTextView;

/**
 * An AutoCompleteTextView whose suggestions show at once: with no text typed and as soon as it
 * takes focus.
 */
public class InstantAutoComplete extends AutoCompleteTextView {

	public InstantAutoComplete(Context context) {
		super(context);
	}

	@Override
	public boolean enoughToFilter() {
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused && getAdapter() != null) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
