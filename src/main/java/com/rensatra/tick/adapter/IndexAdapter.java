/*
 * Binds a list of index records to list rows and reuses inflated rows through a holder of child
 * views kept in each row's tag. getView reads the record's string fields and parses change, high
 * and low as doubles. It works out each change as a percentage of its base and formats the numbers
 * to two decimals. When the change text holds a minus sign, the row gets a down arrow and pink
 * text; otherwise it gets an up arrow and green text. Percentages appear unsigned in parentheses,
 * so only the colour and arrow carry the direction.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.model.IndexItem;
import com.rensatra.tick.holder.IndexViewHolder;

import java.text.DecimalFormat;
import java.util.ArrayList;

public class IndexAdapter extends BaseAdapter {

	Context context;
	
	ArrayList<IndexItem> indices;
	
	/**
	 * Every getView call sets this to the current row's holder before reading it, so the starting
	 * instance is never used.
	 */
	IndexViewHolder holder = new IndexViewHolder();
	
	/**
	 * Keeps a reference to the caller's list rather than a copy, so getCount and getView see the
	 * list as it is when the list redraws.
	 */
	public IndexAdapter(Context context, ArrayList<IndexItem> indices) {
		
		this.context = context;
		this.indices = indices;
	}
	
	@Override
	public int getCount() {
		return indices.size();
	}

	@Override
	public Object getItem(int position) {
		return indices.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports the same id, 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LayoutInflater inflater	=	(LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflates a row and looks up its child views only when no recycled view is offered; the
		// lookups are stored in the tag so later reuse skips findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_indices, null);
			
			holder = new IndexViewHolder();
			holder.indexName = (TextView) convertView.findViewById(R.id.mainIndexName);
			holder.index = (AutoResizeTextView) convertView.findViewById(R.id.mainIndex);
			holder.indexChange = (TextView) convertView.findViewById(R.id.mainIndexChange);
			holder.indexChangePercentage = (TextView) convertView.findViewById(R.id.mainIndexChangePercentage);
			holder.volume = (TextView) convertView.findViewById(R.id.mainVolume);
			holder.value = (TextView) convertView.findViewById(R.id.mainValue);
			holder.high = (TextView) convertView.findViewById(R.id.mainHigh);
			holder.highChange = (TextView) convertView.findViewById(R.id.mainHighChange);
			holder.highChangePercentage = (TextView) convertView.findViewById(R.id.mainHighChangePercentage);
			holder.low = (TextView) convertView.findViewById(R.id.mainLow);
			holder.lowChange = (TextView) convertView.findViewById(R.id.mainLowChange);
			holder.lowChangePercentage = (TextView) convertView.findViewById(R.id.mainLowChangePercentage);
			holder.arrow = (ImageView) convertView.findViewById(R.id.highLowArrow);
			
			convertView.setTag(holder);
		} else {
			// A recycled row already carries the holder set when it was first inflated.
			holder = (IndexViewHolder) convertView.getTag();
		}
		
		holder.indexName.setText(indices.get(position).getSymbol());
		holder.index.setText(indices.get(position).getIndex());
		
		// nf gives two decimals with no grouping (1234.5 becomes "1234.50"); nf1 adds groups of
		// three (12345.6 becomes "12,345.60").
		DecimalFormat nf = new DecimalFormat("##0.00");
		DecimalFormat nf1 = new DecimalFormat("##,##0.00");
		
		// Commas are removed from the index text before parsing, because it may carry grouping
		// separators; for example, change "-12.5" over index "1,250.00" gives -1.0, which shows as
		// "(1.00%)". Non-numeric text throws NumberFormatException here.
		Double mainChangePercentage = (Double.parseDouble(indices.get(position).getChange()) / Double.parseDouble(indices.get(position).getIndex().replace(",", ""))) * (100);
		
		
		// Direction is decided by the raw change text containing "-", not by the parsed value.
		if (indices.get(position).getChange().contains("-")) {
			
			holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
			
			holder.indexChange.setTextColor(context.getResources().getColor(R.color.pink));
			// The change is shown without its minus, because pink and the down arrow already mark
			// it as negative.
			holder.indexChange.setText(indices.get(position).getChange().replace("-", ""));
			holder.indexChangePercentage.setTextColor(context.getResources().getColor(R.color.pink));
			holder.indexChangePercentage.setText("("+nf.format(mainChangePercentage).replace("-", "")+"%)");
		
		} else {
			
			holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
			
			holder.indexChange.setTextColor(context.getResources().getColor(R.color.green));
			holder.indexChange.setText(indices.get(position).getChange());
			holder.indexChangePercentage.setTextColor(context.getResources().getColor(R.color.green));
			holder.indexChangePercentage.setText("("+nf.format(mainChangePercentage).replace("-", "")+"%)");	
		}
		
		holder.volume.setText(indices.get(position).getVolume());
		holder.value.setText(indices.get(position).getValue());
		// The high is parsed and reformatted with thousands grouping; unlike the divisor on the
		// next percentage line, its commas are not stripped first.
		holder.high.setText(nf1.format(Double.parseDouble(indices.get(position).getHigh())));
		holder.highChange.setText(nf.format(Double.parseDouble(indices.get(position).getHighChange())));
		
		// Same ratio as the main change: for example, highChange 25 over high "2,500" gives 1.0,
		// shown as "(1.00%)".
		Double highChangePercentage = (Double.parseDouble(indices.get(position).getHighChange()) / Double.parseDouble(indices.get(position).getHigh().replace(",", ""))) * (100);
		
		holder.highChangePercentage.setText("("+nf.format(highChangePercentage).replace("-", "")+"%)");
		holder.low.setText(nf1.format(Double.parseDouble(indices.get(position).getLow())));
		// The minus is stripped before parsing, so the low change always displays as a magnitude.
		holder.lowChange.setText(nf.format(Double.parseDouble(indices.get(position).getLowChange().replace("-", ""))));
		
		// Uses the signed lowChange, but the sign is dropped again when the percentage is
		// displayed.
		Double lowChangePercentage = (Double.parseDouble(indices.get(position).getLowChange()) / Double.parseDouble(indices.get(position).getLow().replace(",", ""))) * (100);
		
		holder.lowChangePercentage.setText("("+nf.format(lowChangePercentage).replace("-", "")+"%)");
		
		return convertView;
	}
}
