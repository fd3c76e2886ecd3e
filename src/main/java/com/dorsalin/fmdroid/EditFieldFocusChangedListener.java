/*
 * When a field widget loses focus, this collects the current value of every repetition in that
 * widget's row and stores the list in the field list's adapter under the row's field name. It
 * climbs from the widget up to the row, then reads the name label and the contentHolder. Each
 * repetition is read by its widget type: typed or button text, the selected radio label, or the
 * ticked check box labels. Plain text views add nothing.
 */
package com.dorsalin.fmdroid;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.util.LinkedList;

public class EditFieldFocusChangedListener implements View.OnFocusChangeListener {

	/**
	 * Used only to find the field list view whose adapter receives the values.
	 */
	private Activity activity;
	
	
	public EditFieldFocusChangedListener(Activity activity){
		this.activity  = activity;
	}


	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		if(!hasFocus) {
			// The view that lost focus sits two levels below the row: inside the repetition
			// container, which is inside the row layout. A check box sits one level deeper, in its
			// repetition's layout.
			LinearLayout row = (LinearLayout) (v instanceof CheckBox ? v.getParent().getParent() : v.getParent()).getParent();
			String fieldName = ((TextView) row.findViewById(R.id.fieldName)).getText().toString();
			LinearLayout contentHolder = (LinearLayout) row.findViewById(R.id.contentHolder);
			// When the list view is not on screen, nothing is recorded.
			ListView listView = (ListView) activity.findViewById(R.id.fieldListView); 
			if(listView != null) {
				EditListAdapter editListAdapter = (EditListAdapter) listView.getAdapter();
				
				LinkedList<String> valuesList = new LinkedList<String>();
				// Each child of contentHolder is one repetition of the field.
				for(int y = 0; y < contentHolder.getChildCount(); y++) {
					String singleValue = null;
					View eachChild = contentHolder.getChildAt(y);
					// EditText and Button both extend TextView, so they must be tested before the
					// TextView branch, which would otherwise catch them and drop their values.
					if(eachChild instanceof EditText) {
						singleValue = ((EditText) eachChild).getText().toString();
					}  else if(eachChild instanceof Button){
						singleValue = ((Button) eachChild).getText().toString();
					} else if(eachChild instanceof TextView) {
						singleValue = null;		
					} else if(eachChild instanceof InstantAutoComplete) {
						singleValue = ((InstantAutoComplete) eachChild).getText().toString();
					} else if(eachChild instanceof RadioGroup) {
						RadioButton selectedButton = (RadioButton) eachChild.findViewById(((RadioGroup)eachChild).getCheckedRadioButtonId());
						// A group with nothing selected yet gives an empty string.
						singleValue = selectedButton == null ? "" : selectedButton.getText().toString();
					} else if(eachChild instanceof LinearLayout) {
						LinearLayout l = (LinearLayout) eachChild;
						StringBuilder cBuff = new StringBuilder();
						// Ticked labels are joined with a carriage return, so ticking A and C of
						// A, B, C gives "A\rC".
						Boolean firstCheck = true;
						for(int j = 0; j < l.getChildCount(); j++) {
							String cbVal = ((CheckBox) l.getChildAt(j)).getText().toString();
							Boolean isChecked = ((CheckBox) l.getChildAt(j)).isChecked();
							if(isChecked) {
								if(firstCheck) {
									cBuff.append(cbVal);
									firstCheck = false;
								} else {
									cBuff.append("\r").append(cbVal);
								}
							}
						}
						singleValue = cBuff.toString();
					}
					// Skipped repetitions make the list shorter, so its length can be less than
					// the field's repetition count.
					if(singleValue != null) {
					valuesList.add(singleValue);
					}
				}
				
				// Replaces any list stored earlier for this field name.
				editListAdapter.addEditedField(fieldName, valuesList);
			}	
		}		
	}

	
}
