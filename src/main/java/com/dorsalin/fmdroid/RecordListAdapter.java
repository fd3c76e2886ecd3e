/*
 * Builds one list row per record field: the field name plus one child view per stored value.
 * Container fields get a Download button that passes the value to FileDownloader, and all other
 * fields get auto-linked text. Rows are recycled through a ViewHolder kept in each row's tag.
 */
package com.dorsalin.fmdroid;

import android.app.Activity;
import android.content.Context;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * RecordListAdapter Trying to replace ArrayAdapter to add fieldname.
 * 
 * Right now pass in one list of field names and a list of values in the other.
 *
 */
public class RecordListAdapter extends BaseAdapter {

	/**
	 * Paired with valuesArrayList by index: entry i of valuesArrayList holds the values for
	 * columns[i]. The row count comes from columns alone, so valuesArrayList needs at least as
	 * many entries.
	 */
	FMColumn [] columns;
	ArrayList<LinkedList<String>> valuesArrayList;
	Context context;
	
	public RecordListAdapter(FMColumn [] columns, ArrayList<LinkedList<String>> values,  Context context){
		this.columns=columns;
		this.context=context;
		valuesArrayList=values;
		
		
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

	@Override
	public View getView(int position, View convertView, ViewGroup parent) 
	{
		ViewHolder viewHolder; 
		
		if( convertView == null )
        { 
			// The context must be an Activity, because the cast would fail for any other Context.
			LayoutInflater vi = ((Activity) context).getLayoutInflater();
	        convertView = vi.inflate(R.layout.fieldrow, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.fieldName = (TextView) convertView.findViewById( R.id.fieldName );
            viewHolder.values = (LinearLayout) convertView.findViewById( R.id.contentHolder );
            convertView.setTag( viewHolder );
            
        }
        else
        	{ 
        		// A recycled row already has its ViewHolder in the tag, so the findViewById
        		// lookups are skipped.
        		viewHolder = (ViewHolder) convertView.getTag();
            
         }
		
	
		FMColumn eachColumn = columns[position];
		viewHolder.fieldName.setText(eachColumn.getName());
		LinkedList<String> thisValue = valuesArrayList.get(position);
		// Clears the value views left by the row's previous position; otherwise old values would
		// pile up under the new field name.
		viewHolder.values.removeAllViews();
		// A repeating field adds one view per repetition; for example, three values give three
		// stacked views.
		for(final String eachValue: thisValue){
			String fieldResult = eachColumn.getResult();
			if(fieldResult.equalsIgnoreCase("container")){
				Button downloadButton = new Button(context);
				View.OnClickListener downloadClick = new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						FileDownloader fileDownloader = new FileDownloader(context);
			    	 
						fileDownloader.downloadFromUrl(eachValue);
						
					}
				};
				downloadButton.setOnClickListener(downloadClick);
				downloadButton.setText("Download");
				downloadButton.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				// An empty container value still shows a button, but it is disabled so nothing can
				// be downloaded.
				if(eachValue.equalsIgnoreCase("")){
					downloadButton.setClickable(false);
					downloadButton.setEnabled(false);
				}
				viewHolder.values.addView(downloadButton);
			}else{
				TextView fieldValue = new TextView(context);
				fieldValue.setAutoLinkMask(Linkify.ALL);
				fieldValue.setText(eachValue);
				viewHolder.values.addView(fieldValue);
			}
		}
		return convertView;
		
	}

    private View getValueView(View parent)
    {
        return new View(context);

    }
	static class ViewHolder {
	    TextView fieldName;
	    LinearLayout values;
	  
	}
}
