/*
 * Shows a list of market name strings, one text view per row, and recycles row views through a
 * holder stored in each view's tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.holder.MarketViewHolder;

import java.util.ArrayList;

public class MarketAdapter extends BaseAdapter {

	LayoutInflater inflater = null;
	Context context;
	
	ArrayList<String> markets;
	
	MarketViewHolder holder = new MarketViewHolder();
	
	public MarketAdapter( Context context, ArrayList<String> markets) {
		this.context = context;
		this.markets = markets;
		
		// The inflater is fetched once here, so getView does not look it up for every row.
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
		
	@Override
	public int getCount() {
		return this.markets.size();
	}
	
	@Override
	public Object getItem(int position) {
		return markets.get(position);
	}

	@Override
	public long getItemId(int position) {
		// A row's id is simply its position.
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Inflates and looks up the name view only for a new row; recycled rows reuse the holder
		// from their tag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.listitem_market, null);
			
			holder = new MarketViewHolder();
			holder.marketName = (TextView) convertView.findViewById(R.id.marketName);
			convertView.setTag(holder);
		} else {
			holder = (MarketViewHolder) convertView.getTag();
		}
		
		holder.marketName.setText(markets.get(position));
		
		return convertView;
	}
}
