/*
 * A text watcher that, after each change, collects the texts of every EditText in the watched
 * widget's row and stores them in the list view's adapter under the field name. It finds the row
 * two parents above the widget and the list view three parents above it.
 */
package com.dorsalin.fmdroid;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.LinkedList;

public class EditRecordTextWatcher implements TextWatcher {

	 /** Field Name. */
    private String fieldName;
    
    /** Repetition. */
    private int repetition;

    private View view;
    
    protected EditRecordTextWatcher(View view, String fieldName){
        this.fieldName = fieldName;
        this.view = view;
    }

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {
		
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		
	}

	@Override
	public void afterTextChanged(Editable s) {
        LinearLayout row = (LinearLayout) view.getParent().getParent();
		LinkedList<String> valuesList = new LinkedList<String>();
		LinearLayout contentHolder = (LinearLayout) row.findViewById(R.id.contentHolder);
			for(int i = 0; i < contentHolder.getChildCount(); i++) {
				View repetition = contentHolder.getChildAt(i);
				if(repetition instanceof EditText) {
					String repValue = ((EditText)repetition).getText().toString();
					valuesList.add(repValue);
				}	
		
				// This runs inside the loop, so the list is stored again after each child, and the
				// last store holds every EditText text.
				ListView lv = (ListView) view.getParent().getParent().getParent();
				EditListAdapter editListAdapter = (EditListAdapter) lv.getAdapter();
			
				editListAdapter.addEditedField(fieldName, valuesList);
				
			}
	}
}
