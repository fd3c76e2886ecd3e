package com.dorsalin.fmdroid;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * One row per FMColumn for entering find values. Every input starts from an empty value.
 */
public class FindListAdapter extends BaseAdapter {
	
	Context context;
	FMColumn[] columns;
	LayoutFeaturesHandler lfh;
	
	int currentlyFocusedRow;
	
	/**
	 * The row built for each position, kept so that the values entered in it stay when it scrolls
	 * out of sight, and can still be read then.
	 */
	View[] rows;

	public FindListAdapter(FMColumn[] columns, LayoutFeaturesHandler lfh,
			Context context) {
		this.columns = columns;
		this.context = context;
		this.lfh = lfh;
		this.rows = new View[columns.length];
	}

	public int getCount() {
		return columns.length;
	}

	public Object getItem(int position) {
		return columns[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Rows are never handed to another position: each position's row is built once and kept.
	 */
	@Override
	public int getItemViewType(int position) {
		return IGNORE_ITEM_VIEW_TYPE;
	}

	/**
	 * A position's row is built the first time it is asked for, and the same row is returned
	 * after that.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = rows[position];
		if (v == null) { // Just inflate the view to get it on the screen
			LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = vi.inflate(R.layout.fieldrow, null);
			final FMColumn eachColumn = columns[position];
			
			// Set the field name for the row
			TextView fieldName = (TextView) v.findViewById(R.id.fieldName);
			fieldName.setText(eachColumn.getName());
			
			// Add the edittexts to the row
			LinearLayout valueHolder = (LinearLayout) v.findViewById(R.id.contentHolder);
			
			// Repeat for each repetition
			int maxRep = eachColumn.getRepetitions();
			// One input per repetition, counted from 1. A column with 3 repetitions gets 3 inputs,
			// and 0 gives none.
			for (int i = 1; i <= maxRep; i++) {	
				// Populate the values		
				View editView = getEditViewForColumn(eachColumn, "");		
				valueHolder.addView(editView);
			}	
			rows[position] = v;
		}
		return v;
	}
	
	/**
	 * A calculation field wins over a container result, which wins over the style. fieldType,
	 * resultType and style must be non-null.
	 */
	private View getEditViewForColumn(final FMColumn eachColumn, String value) {
    	View result = null;
    	String fieldType = eachColumn.getType();
    	String resultType = eachColumn.getResult();
    	final String style = eachColumn.getStyle();
    	
    	if (fieldType.equalsIgnoreCase("calculation")) { // We have a TextView with a calculated value.
    		// If the result type is container, show a placeholder instead of the data.
    		final TextView textView = new TextView(context);
    		result = textView;
    		if (resultType.equalsIgnoreCase("container")) {
    			textView.setText("Calulated Value: Container Data");
    		}	else {
    			textView.setText("Calculated Value: " + value);
    			textView.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
    		}	
    	} else if (resultType.equalsIgnoreCase("container")) {
    		final TextView textView = new TextView(context);
    		result = textView;
    		textView.setText("Container Data");
    		textView.setTextColor(Color.GRAY);
    		textView.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
    	} else { // Get the style of object we need to display and populate it.
    		// fmv is null when no value list has this name, and adapter is then null too.
    		// RADIOBUTTONS and CHECKBOX then offer no choices.
    		final FMValueList fmv = lfh.getValueListMap().get(eachColumn.getValueListName());
    		ArrayAdapter<String> tempAdapter = null;
    		if (fmv != null) {
    			tempAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, fmv.getValues());
    		}
    		final ArrayAdapter<String> adapter = tempAdapter;
    		if (style.equalsIgnoreCase("popupmenu")) { // Field rendered as a button
    				final Button fieldValue = new Button(context);
				    result = fieldValue;
				    fieldValue.setText(value);
				    fieldValue.setMinWidth(convertDPToPX(80));
				    fieldValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				    OnClickListener l = new OnClickListener() {
					    @Override
					    public void onClick(View v) {
					        new AlertDialog.Builder(v.getContext())
					                .setTitle("Select Value")
					                .setAdapter(adapter, new DialogInterface.OnClickListener()
					                        {
					                    @Override
					                    public void onClick(DialogInterface dialog, int which)
					                    {							                       
					                        // The dialog lists display values, but the button
					                        // shows the store value at the same index. Both arrays
					                        // must line up index for index.
					                        fieldValue.setText(fmv.getStoreValues()[which]);
					                        dialog.dismiss();
					                    }
					                        }).create().show();
					    }
					};
					fieldValue.setOnClickListener(l); 	            	 
	            	fieldValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
            } else if (style.equalsIgnoreCase("POPUPLIST")) { // Field rendered as a textbox with a list of values under it.
            		InstantAutoComplete complete = new InstantAutoComplete(context);
	                result = complete;
	                complete.setText(value);
	                complete.setMinWidth(convertDPToPX(80));
	                complete.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
	            	complete.setAdapter(adapter);
	            	complete.setThreshold(0);   
            } else if (style.equalsIgnoreCase("RADIOBUTTONS")) { // Radio buttons
					RadioGroup rg = new RadioGroup(context);
					for (String val : fmv == null ? new String[0] : fmv.getStoreValues()) { // Repeat for each option
						RadioButton rb = new RadioButton(context);
						rb.setText(val);
						rg.addView(rb);
	            		// The match is exact and case-sensitive. With the empty start value, no
	            		// button is checked.
	            		if (val.equals(value)) { // Check on match value
	            			rb.setChecked(true);
	            		} else {
		                    rb.setChecked(false);
	            		}
					}
					result = rg;
            } else if (style.equalsIgnoreCase("CHECKBOX")) { // Check boxes.  Have to split out the field values with \n, one checkbox per
					LinearLayout l = new LinearLayout(context);
					l.setOrientation(LinearLayout.VERTICAL);
					for (String val : fmv == null ? new String[0] : fmv.getStoreValues()) { // Loop through value options
						CheckBox cb = new CheckBox(context);
						cb.setText(val);
						l.addView(cb);
						// Checkbox values are joined by "\n". "Red\nBlue" checks both Red and
						// Blue.
						for (String eachOldValue : value.split("\n")) { // Check old value with split
							if (val.equals(eachOldValue)) {
								cb.setChecked(true);
							}
						}
					}
					result = l;
				} else if (style.equalsIgnoreCase("CALENDAR")){
					final Button fieldValue = new Button(context);
					result = fieldValue;
					fieldValue.setText(value);
					fieldValue.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
					fieldValue.setMinWidth(convertDPToPX(80));
					
					// Open a date dialog when the button is clicked
					OnClickListener l = new OnClickListener() {
							@Override
							public void onClick(View v) {
							    // Set up the starting date
							    Calendar oldDate = new GregorianCalendar();
							    // Parses with the device date format that onDateSet writes, so a
							    // chosen date round-trips. Empty or unparseable text leaves
							    // today's date.
							    try {
								    oldDate.setTime(DateFormat.getDateFormat(context).parse(fieldValue.getText().toString()));
							    } catch (ParseException e) {
							    	// no op, assume current date
							    }
							    final DatePickerDialog dateDlg = new DatePickerDialog(v.getContext(), new OnDateSetListener() {
									@Override
									public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
										    // monthOfYear is 0-based, like GregorianCalendar's
										    // month argument, so no adjustment is needed.
										    Calendar chosenDate = new GregorianCalendar(year,monthOfYear,dayOfMonth);
										    fieldValue.setText(DateFormat.getDateFormat(context).format(chosenDate.getTime()));
									}
							    }, oldDate.get(Calendar.YEAR), oldDate.get(Calendar.MONTH), oldDate.get(Calendar.DAY_OF_MONTH)); 

							    dateDlg.show();
							}
					};
				    fieldValue.setOnClickListener(l); 	            	 
	            	fieldValue.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
	            	
					// If there's no other display option, display as an edit view
			} else {
			    EditText text = new EditText(context);
			    result = text;
			    text.setText(value);
			    text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
			    text.setMinWidth(convertDPToPX(80));
			    // A number result or a numericOnly column gets signed decimal input such as
			    // "-3.5". Timestamp gets TYPE_NULL. Result types not listed keep the EditText
			    // default.
			    if (resultType.equals("number") || (eachColumn.numericOnly)) {
			        text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			    } else if (resultType.equals("date")) {
			        text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
			    } else if (resultType.equals("time")) {
			        text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
			    } else if (resultType.equals("timestamp")) {
			    	text.setInputType(InputType.TYPE_NULL);
			    } else if (resultType.equals("text")) {
			    	text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
			    }
			}
		}
		return result;
    }
	
	// converts from dp to px
 	private int convertDPToPX(int dp) {       
        float scale = context.getResources().getDisplayMetrics().density;
        // Rounds to the nearest pixel: 10 dp at density 1.75 gives 17.5 + 0.5, which is 18 px.
        return (int) (dp * scale + 0.5f);    
        

    }
}
