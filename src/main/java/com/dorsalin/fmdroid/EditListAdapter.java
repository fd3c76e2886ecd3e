/*
 * Builds the edit form for one record: one list row per column, and in each row one edit widget
 * per repetition, chosen from the column's type, result and style. The values shown come from
 * valuesArrayList, indexed by column position and then by repetition. Widgets write their current
 * values back into it, so a recycled row redraws what the user entered. editedFields maps a field
 * name to the latest values of each field the user changed. It is filled by listeners here and,
 * through addEditedField, by EditFieldFocusChangedListener and EditRecordTextWatcher, and is read
 * with getEditedFields. Listeners find a widget's row by walking up the parents: widget, then
 * contentHolder, then row.
 */
package com.dorsalin.fmdroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.DatePickerDialog.OnDateSetListener;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.InputType;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.logging.Logger;

public class EditListAdapter extends BaseAdapter{
	
	private static final Logger log = Logger.getLogger(ShowRecord.class.getName());
	/**
	 * One list row per entry; each entry's position is also its index into valuesArrayList.
	 */
	FMColumn[] columns;
	Context context;
	/**
	 * One list per column, which must hold at least as many entries as the column has repetitions,
	 * because getView reads one entry per repetition.
	 */
	ArrayList<LinkedList<String>> valuesArrayList;
	 LayoutFeaturesHandler lfh;
	 int currentlyFocusedRow;
	 Integer lastFocusView;
	 
	 
	public EditListAdapter(FMColumn[] columns, ArrayList<LinkedList<String>> valuesArrayList, LayoutFeaturesHandler lfh, Context context) {
		this.columns = columns;
		this.context = context;
		this.valuesArrayList = valuesArrayList;
		this.lfh = lfh;
	}
	/**
	 * Keyed by field name. A later put for the same name replaces the earlier list, so only the
	 * latest values of each field are kept.
	 */
	HashMap<String, LinkedList<String>> editedFields = new HashMap<String, LinkedList<String>>();
	public void addEditedField(String key, LinkedList<String> values) {
		editedFields.put(key, values);
	}
	
	/**
	 * Returns the map itself, so the caller also sees edits made after this call.
	 */
	public HashMap<String, LinkedList<String>> getEditedFields(){
		return editedFields;
	}
	
	@Override
	public int getCount() {
		return columns.length;
	}


	@Override
	public Object getItem(int position) {
		return columns[position];
	}


	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * Caches the two lookups for a row view and is stored as the view's tag, so a recycled row
	 * skips findViewById.
	 */
	static class ViewHolder {
		TextView fieldName;
		LinearLayout values;
	}
	
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		
		ViewHolder viewHolder;
		
		// A null convertView means no row can be reused, so a new one is inflated; otherwise the
		// cached holder is taken from the tag.
		if (convertView == null ) {
			convertView = ((Activity) context).getLayoutInflater().inflate(R.layout.fieldrow, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.fieldName = (TextView) convertView.findViewById(R.id.fieldName);
			viewHolder.values = (LinearLayout) convertView.findViewById(R.id.contentHolder);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		
		FMColumn eachColumn = columns[position];
		// For a null column, a recycled view keeps whatever it showed before.
		if(eachColumn != null) {
			viewHolder.fieldName.setText(eachColumn.getName());
			
			int maxRep = eachColumn.getRepetitions();
			// Clears the widgets left from the row's previous use before the repetitions are added
			// again.
			viewHolder.values.removeAllViews();
			
			// i counts repetitions from 1, and the value is read at i-1. With 3 repetitions,
			// values 0, 1 and 2 are shown.
			for(int i = 1; i <= maxRep; i++) {
				LinkedList<String> values = valuesArrayList.get(position);
				String eachValue = values.get(i-1);
					final View editView = getEditViewForColumn(eachColumn, eachValue, position);
					
					// This replaces any focus listener set inside getEditViewForColumn. When an
					// EditText loses focus it writes the current EditText texts back into
					// valuesArrayList, so a recycled row redraws with them. Other widgets write
					// their own values back when they change.
					editView.setOnFocusChangeListener(new OnFocusChangeListener() {

						@Override
						public void onFocusChange(View v, boolean hasFocus) {
							// Only EditText widgets are handled here, on losing focus.
							if(!hasFocus && v instanceof EditText) {
								EditText view = (EditText) v;
								LinearLayout row = (LinearLayout) view.getParent().getParent();
								LinkedList<String> valuesList = new LinkedList<String>();
								LinearLayout contentHolder = (LinearLayout) row.findViewById(R.id.contentHolder);
								
								// An empty contentHolder leaves the stored values untouched.
								if (contentHolder.getChildCount() > 0) {
									for(int i = 0; i < contentHolder.getChildCount(); i++) {
										View repetition = contentHolder.getChildAt(i);
										if(repetition instanceof EditText) {
											String repValue = ((EditText)repetition).getText().toString();
											valuesList.add(repValue);
										}	
									}
									// Children that are not EditText are skipped, so the stored
									// list holds only typed texts.
									valuesArrayList.set(position, valuesList);
								}
							}
							
						}
				    });
					viewHolder.values.addView(editView);
			}
		}
		
		return convertView;
	}



	/**
	 * Picks the widget for one repetition. Calculation fields get a read-only TextView, container
	 * results a grey TextView, and every other field a widget chosen by style, compared ignoring
	 * case. Any unknown style falls through to an EditText. fieldType, resultType and style must
	 * be non-null, because equalsIgnoreCase is called on each of them.
	 */
	private View getEditViewForColumn(FMColumn column, final String value, final int position) {
		
		String fieldType = column.getType();
		String resultType = column.getResult();
		final String style = column.getStyle();
		final String fieldName = column.getName();
		View editView = null;
		if(fieldType.equalsIgnoreCase("calculation")){
			TextView textView = new TextView(context);
			editView = textView;
			if(resultType.equalsIgnoreCase("container")) {
				textView.setText("Calulated Value: Container Data");
			} else {
				textView.setText("Calculated Value: " + value);
				textView.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
			}
		} else if(resultType.equalsIgnoreCase("container")) {
			TextView textView = new TextView(context);
			textView.setText("Container Data");
			textView.setTextColor(Color.GRAY);
			textView.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
			editView = textView;
		} else {
			// fmv is null when the column names no known value list, and then the adapter is null
			// too and radio buttons and check boxes offer no choices.
			final FMValueList fmv = lfh.getValueListMap().get(column.getValueListName());
			ArrayAdapter<String> tempAdapter = null;
			if(fmv != null) {
				// The dialogs show getValues(), but a choice stores getStoreValues() at the same
				// index, so the two arrays are matched position by position.
				tempAdapter = new ArrayAdapter<String>(context, android.R.layout.select_dialog_item, fmv.getValues());
			}
			final ArrayAdapter<String> adapter = tempAdapter;
			if(style.equalsIgnoreCase("popupmenu")) {
				Button button = new Button(context);
				editView = button;
				final Button fieldValue = button;
				fieldValue.setText(value);
				fieldValue.setMinWidth(convertDPToPX(80));
				fieldValue.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));										
				OnClickListener l = new OnClickListener() {
					public void onClick(View v) {
						new AlertDialog.Builder(v.getContext())
									   .setTitle("Select Value")
									   .setAdapter(adapter, new DialogInterface.OnClickListener() {
												 public void onClick(DialogInterface dialog, int which) {
													 fieldValue.setText(fmv.getStoreValues()[which]);
													 // The button sits in contentHolder inside the row,
													 // so the row is two parents up and findViewById
													 // gives back that same contentHolder.
													 LinearLayout contentHolder = (LinearLayout) ((LinearLayout) fieldValue.getParent().getParent()).findViewById(R.id.contentHolder);
														 // Records the texts of all the row's buttons, not
														 // only the one changed.
														 recordButtonValues(contentHolder, fieldName, position);
														 dialog.dismiss();
															
												 }
									   })
									   .create()
									   .show();
					}
			    };
			    fieldValue.setOnClickListener(l);
			    fieldValue.setGravity(Gravity.START|Gravity.CENTER_VERTICAL);
				
			} else if(style.equalsIgnoreCase("POPUPLIST")) { 
				InstantAutoComplete complete = new InstantAutoComplete(context);
				editView = complete;
				complete.setText(value);
				complete.setMinWidth(convertDPToPX(80));
				complete.setPadding(convertDPToPX(10), convertDPToPX(10), convertDPToPX(10), convertDPToPX(10));
				complete.setAdapter(adapter);
				complete.setThreshold(0);
				// Records the field's values after every change to the text.
				complete.addTextChangedListener(new EditRecordTextWatcher(editView, fieldName));
			} else if(style.equalsIgnoreCase("RADIOBUTTONS")) {
				RadioGroup rg = new RadioGroup(context); //create the RadioGroup
				// With no value list, the loop has nothing to run over and the group has no
				// buttons.
				for(String val : fmv == null ? new String[0] : fmv.getStoreValues()) {
					RadioButton rb = new RadioButton(context);  // create the RadioButton
					rb.setText(val);// the button text
					// This is set on the group once per pass, so the last instance set is the one
					// that stays.
					rg.setOnFocusChangeListener(new EditFieldFocusChangedListener((Activity) context));
					rg.addView(rb);// add it to the group.
					// Only a button whose text equals the stored value is ticked. When none
					// matches, the group starts with nothing selected.
					if(val.equals(value)) {
						rb.setChecked(true);
					} else {
						rb.setChecked(false);
					}
				}
			
				// Added after the loop, so the setChecked calls that restore the stored value do
				// not record an edit.
				rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {
						
						LinearLayout contentHolder = (LinearLayout) group.getParent();
						LinkedList<String> valuesList = new LinkedList<String>();
						for(int i = 0; i < contentHolder.getChildCount(); i++) {
							// Every child is cast to RadioGroup, which holds because all
							// repetitions of a column get the same style.
							RadioGroup eachRadioGroup = (RadioGroup) contentHolder.getChildAt(i);
							RadioButton selectedButton = (RadioButton) eachRadioGroup.findViewById(eachRadioGroup.getCheckedRadioButtonId());
							String value = "";
							if(selectedButton != null) {
								value = selectedButton.getText().toString();
							} 
							valuesList.add(value);
						}
						addEditedField(fieldName, valuesList);
						// Written back so that a recycled row redraws the selections.
						valuesArrayList.set(position, valuesList);
					}});
				
				editView = rg;
				
			} else if(style.equalsIgnoreCase("CHECKBOX")) {
				// One vertical layout of check boxes for each repetition.
				LinearLayout l = new LinearLayout(context);
				l.setOrientation(LinearLayout.VERTICAL);	
				for(String val : fmv == null ? new String[0] : fmv.getStoreValues()) {
					CheckBox cb = new CheckBox(context);
					cb.setText(val);
					cb.setOnFocusChangeListener(new EditFieldFocusChangedListener((Activity) context));
					l.addView(cb);	
					// A stored value holds one ticked label per line, so "A\nC" ticks the boxes
					// labelled A and C.
					String[] oldValues = value.split("\n");
					for(String eachOldValue : oldValues) {
						if(val.equals(eachOldValue)) {
							cb.setChecked(true);						
						}
					}
					// Added after setChecked, so restoring the stored ticks does not record an
					// edit.
					cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton checkView, boolean isChecked) {
							// The box sits in its repetition's layout, which sits in
							// contentHolder, so two parents up.
							LinearLayout contentHolder = (LinearLayout) checkView.getParent().getParent();
							LinkedList<String> valuesList = new LinkedList<String>();
							for(int i = 0; i < contentHolder.getChildCount(); i++) {
								// Each repetition's layout gives its ticked labels joined by
								// newlines.
								valuesList.add(checkedValues((LinearLayout) contentHolder.getChildAt(i)));
							}
							addEditedField(fieldName, valuesList);
							valuesArrayList.set(position, valuesList);
						}});
				}
				editView = l;
			} else if(style.equalsIgnoreCase("CALENDAR")){
				Button button = new Button(context);
				button.setText(value);
				editView = button;
				button.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				button.setMinWidth(convertDPToPX(80));
				final Button fieldValue = button;
				OnClickListener l = new OnClickListener() {
					public void onClick(final View v) {
						// Starts at the current time. A value that does not parse, including an
						// empty one, leaves it there, so the picker opens on today's date.
						final Calendar oldDate = new GregorianCalendar();
						try {
							oldDate.setTime(DateFormat.getDateFormat(context).parse(fieldValue.getText().toString()));
						} catch(ParseException p) {
						}
						
						DatePickerDialog dateDlg = new DatePickerDialog(v.getContext(),
								new OnDateSetListener() {
	
									public void onDateSet( DatePicker view, int year, int monthOfYear, int dayOfMonth) {
										// monthOfYear is zero-based, the same as Calendar.MONTH,
										// so it passes straight through.
										Calendar chosenDate = new GregorianCalendar(year, monthOfYear, dayOfMonth);
										fieldValue.setText(DateFormat.getDateFormat(context).format(chosenDate.getTime()));
										// The chosen date is recorded only when it differs from
										// oldDate. After a failed parse oldDate still carries the
										// time of day, so any pick counts as a change. Every
										// repetition's date is recorded, in order.
										if(!chosenDate.equals(oldDate)) {
											// For a date button the parent is contentHolder
											// itself.
											recordButtonValues((LinearLayout) fieldValue.getParent(), fieldName, position);
										}
									}
								}, oldDate.get(Calendar.YEAR), oldDate.get(Calendar.MONTH), oldDate.get(Calendar.DAY_OF_MONTH));
						dateDlg.show();
					}
			    };
			    fieldValue.setOnClickListener(l);
			    fieldValue.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);	
			} else {
				EditText text = new EditText(context);
				editView = text;
				text.setText(value);
				text.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
				text.setMinWidth(convertDPToPX(80));
				// Result types are compared case-sensitively here, unlike the style. The numeric
				// input type allows a decimal point and a sign.
				if(resultType.equals("number") || column.isNumericOnly()) {
					text.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
				} else if(resultType.equals("date")) {
					text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
				} else if(resultType.equals("time")) {
					text.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
				} else if(resultType.equals("timestamp")) {
					text.setInputType(InputType.TYPE_NULL);
				} else if(resultType.equals("text")) {
					text.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
				} 
				// Records the field's values after every change to the text, before any loss of
				// focus.
				text.addTextChangedListener(new EditRecordTextWatcher(editView, fieldName));
				
				text.setOnFocusChangeListener(new OnFocusChangeListener() {

					@Override
					public void onFocusChange(View v, boolean hasFocus) {
						if(!hasFocus) {
							EditText view = (EditText) v;
							LinearLayout row = (LinearLayout) view.getParent().getParent();
							LinkedList<String> valuesList = new LinkedList<String>();
							LinearLayout contentHolder = (LinearLayout) row.findViewById(R.id.contentHolder);
								for(int i = 0; i < contentHolder.getChildCount(); i++) {
									View repetition = contentHolder.getChildAt(i);
									if(repetition instanceof EditText) {
										String repValue = ((EditText)repetition).getText().toString();
										valuesList.add(repValue);
									}	
								}
								valuesArrayList.set(position, valuesList);
								
							}
							
							}
						
				    });
			}
			
								
		} 		
		return editView;
	}
	/**
	 * Records the texts of a row's repetition buttons, in order, as the field's values.
	 */
	private void recordButtonValues(LinearLayout contentHolder, String fieldName, int position) {
		// Every child is cast to Button, so this works only for rows whose repetitions are all
		// buttons, as popup menu and calendar rows are.
		LinkedList<String> valuesList = new LinkedList<String>();
		for(int i = 0; i < contentHolder.getChildCount(); i++) {
			valuesList.add(((Button) contentHolder.getChildAt(i)).getText().toString());
		}
		addEditedField(fieldName, valuesList);
		valuesArrayList.set(position, valuesList);
	}

	/**
	 * The texts of the ticked boxes in one repetition's layout, one line each: "" when none is
	 * ticked.
	 */
	static String checkedValues(LinearLayout checkBoxHolder) {
		boolean isFirstValue = true;
		StringBuffer checkValuesBuffer = new StringBuffer();
		for(int y = 0; y < checkBoxHolder.getChildCount(); y++) {
			
			CheckBox cb = (CheckBox) checkBoxHolder.getChildAt(y);
			if(cb.isChecked()) {
				// The first ticked label has no separator before it, so ticking B and C gives
				// "B\nC".
				if(isFirstValue) {
					checkValuesBuffer.append(cb.getText().toString());
					isFirstValue = false;
				} else {
					checkValuesBuffer.append("\n").append(cb.getText().toString());
				}
			}
		}
		return checkValuesBuffer.toString();
	}

	// convert dp to pixels
	private int convertDPToPX(int dp){
		// Adding 0.5 before truncating rounds to the nearest pixel; for example, 10 dp at density
		// 1.75 gives 17.5 + 0.5 = 18.
		float scale = context.getResources().getDisplayMetrics().density;
		return (int) (dp * scale + 0.5f);
	}
}
