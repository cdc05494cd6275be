/*
 * Feeds a list of LogItem rows to a ListView. setItems replaces the whole list and asks for a
 * redraw. getView builds each row from consolidate_outstanding_log_cell, fills market, scrip,
 * average, total volume and total value, and colours the header row by side. One
 * OutstandingLogViewHolder field is refilled on every getView call rather than kept per row.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.model.LogItem;
import com.rensatra.tick.holder.OutstandingLogViewHolder;

import java.util.ArrayList;

public class ConsolidateOutstandingLogAdapter extends BaseAdapter {
	
    /**
     * Owned by the adapter: setItems copies references into it, so later adds or removes on the
     * caller's list do not show until setItems runs again.
     */
    private ArrayList<LogItem> items = new ArrayList<LogItem>();
    private Context context;
   
    private LayoutInflater inflater = null;
    private OutstandingLogViewHolder holder = new OutstandingLogViewHolder();
    
	public ConsolidateOutstandingLogAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Synchronized so two callers cannot interleave the clear and the copy. A null list throws
	 * after the clear, leaving the adapter empty and unnotified.
	 */
	public synchronized  void setItems(ArrayList<LogItem> aList) {
		items.clear();
		items.addAll(aList);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int arg0) {
		return items.get(arg0);
	}

	@Override
	public long getItemId(int arg0) {
		// The position doubles as the id, so ids follow positions, not items, across setItems.
		return arg0;
	}
	
	@Override
	public View getView(int arg0, View aView, ViewGroup arg2) {

		View v = aView;
		
		try {
			
				// A new row is inflated on every call; aView is returned only if inflation itself
				// throws.
				v = this.inflater.inflate(R.layout.consolidate_outstanding_log_cell, null);

				holder.txtMarket = (TextView) v.findViewById(R.id.txtMarket);
				holder.txtScrip = (AutoResizeTextView) v.findViewById(R.id.txtScrip);
				holder.txtAverage = (AutoResizeTextView) v.findViewById(R.id.txtAverage);
				holder.txtTotalVolume = (AutoResizeTextView) v.findViewById(R.id.txtTotalVolume);
				holder.txtTotalValue = (AutoResizeTextView) v.findViewById(R.id.txtTotalValue);
				holder.layoutHeader = (TableRow) v.findViewById(R.id.layoutHeader);

				LogItem item = items.get(arg0);
				
				holder.txtScrip.setText(item.scrip);
				holder.txtMarket.setText((item.market));
				holder.txtAverage.setText(item.average);
				holder.txtTotalVolume.setText(item.totalVolume);
				holder.txtTotalValue.setText(item.totalValue);

				// Any side other than "Buy", in any letter case, gets the sell colour. A null side
				// throws here, and the row keeps its texts but gets no colour.
				if(item.side.equalsIgnoreCase("Buy")){
					int buyColor = v.getResources().getColor(R.color.buy);
					holder.layoutHeader.setBackgroundColor(buyColor);
				}else{
					int sellColor = v.getResources().getColor(R.color.sell);
					holder.layoutHeader.setBackgroundColor(sellColor);
				}
		} catch (Exception e) {
			// The row is returned as far as it got; the exception is only printed.
			e.printStackTrace();
			return v;
		}
		

		return v;
	}

}
