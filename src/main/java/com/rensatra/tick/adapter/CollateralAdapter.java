/*
 * Backs a list of CollateralItem rows. setItems replaces the contents with a copy of the given
 * list and asks the view to refresh. getView binds one item's twelve text fields into a
 * collateral_cell row, reusing recycled rows through the CollateralViewHolder kept in each row's
 * tag.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.model.CollateralItem;
import com.rensatra.tick.holder.CollateralViewHolder;

import java.util.ArrayList;

public class CollateralAdapter extends BaseAdapter {
	
    private ArrayList<CollateralItem> items = new ArrayList<CollateralItem>();
    private Context context;
   
    private LayoutInflater inflater = null;
    
	public CollateralAdapter(Context context) {
		super();
		this.context = context;
		this.inflater = (LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public synchronized  void setItems(ArrayList<CollateralItem> aList) {
		// Elements are copied into the adapter's own list, so later changes to aList do not show
		// until setItems is called again; a null aList throws.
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
		// The id is just the position, so it changes whenever the list is replaced.
		return arg0;
	}
	
	@Override
	public View getView(int arg0, View aView, ViewGroup arg2) {

		View v = aView;

		// This holder is only used when a new row is inflated; for a recycled row it is replaced
		// by the one in the row's tag.
		CollateralViewHolder holder = new CollateralViewHolder();
		if(v == null){
			v = this.inflater.inflate(R.layout.collateral_cell, null);

			holder.txtScrip = (TextView) v.findViewById(R.id.txtScrip);
			holder.txtNetQty = (TextView) v.findViewById(R.id.txtNetQty);
			holder.txtBuyTotal = (TextView) v.findViewById(R.id.txtBuyTotal);
			holder.txtBuyAverage = (TextView) v.findViewById(R.id.txtBuyAverage);
			holder.txtSellAverage = (TextView) v.findViewById(R.id.txtSellAverage);
			holder.txtSellTotal = (TextView) v.findViewById(R.id.txtSellTotal);
			holder.txtMTMPrice = (TextView) v.findViewById(R.id.txtMTMPrice);
			holder.txtMTMAmount = (TextView) v.findViewById(R.id.txtMTMAmount);
			holder.txtTransactionAmount = (TextView) v.findViewById(R.id.txtTransactionAmount);
			holder.txtMTM_Amount = (TextView) v.findViewById(R.id.txtMTM_Amount);
			holder.txtSettledProfitLoss = (TextView) v.findViewById(R.id.txtSettledProfitLoss);
			holder.txtUnsettledProfitLoss = (TextView) v.findViewById(R.id.txtUnsettledProfitLoss);

			v.setTag(holder);
		}else{
			holder = (CollateralViewHolder) v.getTag();
		}

		// arg0 must be below getCount, or get throws.
		CollateralItem item = items.get(arg0);

		holder.txtScrip.setText((item.scrip));
		holder.txtNetQty.setText(item.netQty);
		holder.txtBuyTotal.setText(item.buyTotal);
		holder.txtBuyAverage.setText(item.buyAverage);
		holder.txtSellAverage.setText(item.sellAverage);
		holder.txtSellTotal.setText(item.sellTotal);
		holder.txtMTMPrice.setText(item.mtmPrice);
		holder.txtMTMAmount.setText(item.mtmAmount);
		holder.txtTransactionAmount.setText(item.transactionAmount);
		// txtMTM_Amount shows mtmValue, a different field from the mtmAmount shown in
		// txtMTMAmount.
		holder.txtMTM_Amount.setText(item.mtmValue);
		holder.txtSettledProfitLoss.setText(item.settledProfitLoss);
		holder.txtUnsettledProfitLoss.setText(item.unsettledProfitLoss);

		return v;
	}

}
