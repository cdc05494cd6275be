/*
 * Displays a watch list of quote cells, one per key string held in markets. getView looks each key
 * up in the shared AppState.marketMap. When a Quote is found, it fills prices, volumes, change and
 * trend colours; when none is found, it shows zero placeholders and splits the key at a colon into
 * scrip and market. updateMarkets replaces the key list and triggers a redraw, and since quotes
 * are read from AppState on every getView, each redraw picks up their current values. Prices of
 * scrips listed in AppState.contractNames use AppState.getNumberFormat(); all others use
 * AppState.amountFormat. Direction is shown by colour and arrow, with minus signs removed from the
 * text.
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
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.PriceTrend;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Quote;

import java.util.ArrayList;

public class MarketWatchAdapter extends BaseAdapter {

	/**
	 * Shared across getView calls and reassigned at the start of each one to the holder of the
	 * cell being filled.
	 */
	private ViewHolder holder;		
	
	private LayoutInflater inflater	=	 null;
	private Context context;
	
	/**
	 * Owned by the adapter: updateMarkets copies entries in, so later edits to the caller's list
	 * have no effect until the next update.
	 */
	private ArrayList<String> markets	= new ArrayList<String>();
	
	public MarketWatchAdapter(Context context){
		this.context					=	context;
		
		inflater						= (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Synchronized on the adapter, so two updates cannot interleave their clear and addAll steps.
	 */
	public synchronized void updateMarkets(ArrayList<String> list) {
		markets.clear();
		markets.addAll(list);
		// Tells the attached list view to call getCount and getView again with the new keys.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		return this.markets.size();
	}

	@Override
	public Object getItem(int position) {
		return this.markets.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
				
		// Inflates a cell and caches all its child views in a new holder only when no recycled
		// view is offered.
		if(convertView	==	null){
			convertView				=	inflater.inflate(R.layout.market_watch_cell, null);
			Utilities.logDebug("Making Market Feed View Holder");
			
			holder = new ViewHolder();
			
			holder.arrow			=	(ImageView)				convertView.findViewById(R.id.homeArrow);
			holder.marketName		=	(TextView) 				convertView.findViewById(R.id.homeMarketName);
			holder.scrip			=	(AutoResizeTextView) 				convertView.findViewById(R.id.homeScrip);
			holder.scripName		=	(AutoResizeTextView) 				convertView.findViewById(R.id.homeScripName);
			holder.lastTradePrice	=	(AutoResizeTextView) 				convertView.findViewById(R.id.homeLastTradePrice);
			holder.change			=	(TextView)				convertView.findViewById(R.id.homeChange);
			holder.changePercentage =   (TextView)              convertView.findViewById(R.id.homeChangePercentage);
			holder.totalTradeVol	=	(TextView)				convertView.findViewById(R.id.homeTotalTradeVol);
			holder.lastTradeVolValue=	(TextView)				convertView.findViewById(R.id.homeLastTradeVolValue);
			holder.averageValue		=	(TextView)				convertView.findViewById(R.id.homeAverageValue);
			holder.buy				=	(AutoResizeTextView)				convertView.findViewById(R.id.homeBuy);
			holder.sell				=	(AutoResizeTextView)				convertView.findViewById(R.id.homeSell);
			holder.buyVolume		=	(AutoResizeTextView)				convertView.findViewById(R.id.homeBuyVolume);
			holder.sellVolume		=	(AutoResizeTextView)				convertView.findViewById(R.id.homeSellVolume);
			holder.lowValue			=	(TextView)				convertView.findViewById(R.id.homeLowValue);
			holder.highValue		=	(TextView)				convertView.findViewById(R.id.homeHighValue);
			
			convertView.setTag(holder);			
		}else{
			holder = (ViewHolder) convertView.getTag();
		}
		
		// The key is looked up in the global quote map; the result is null when no quote has
		// arrived for that key.
		Quote tickItem = AppState.marketMap.get(markets.get(position));
		
		//Setting Values to Feed Cell Elements
		if (tickItem != null) {
			
			holder.scrip.setText(tickItem.getScrip());
			holder.scrip.resizeText();
			holder.marketName.setText(tickItem.getMarket());
			holder.scripName.setText(tickItem.getName());
			holder.scripName.resizeText();
			
			// Direction is taken from the text form of the change starting with "-".
			if (String.valueOf(tickItem.getChange()).startsWith("-")){
				holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.downward));
				holder.lastTradePrice.setTextColor(context.getResources().getColor(R.color.pink));
				holder.change.setTextColor(context.getResources().getColor(R.color.pink));
				// For a negative move, the price text also has any minus removed; the format used
				// depends on whether the scrip is in contractNames.
				holder.lastTradePrice.setText((AppState.contractNames.contains(tickItem.getScrip())) ? AppState.getNumberFormat().format(tickItem.getLastTradePrice()).replace("-", "") : AppState.amountFormat.format(tickItem.getLastTradePrice()).replace("-", ""));
				} else {
					//Change In trade price is positive
					holder.arrow.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.upward));
					holder.lastTradePrice.setTextColor(context.getResources().getColor(R.color.green));
					holder.change.setTextColor(context.getResources().getColor(R.color.green));
					holder.lastTradePrice.setText((AppState.contractNames.contains(tickItem.getScrip()))? AppState.getNumberFormat().format(tickItem.getLastTradePrice()) : AppState.amountFormat.format(tickItem.getLastTradePrice()));
			}
			
			// The change always displays as a magnitude; its colour was set in the branch above.
			holder.change.setText(AppState.amountFormat.format(tickItem.getChange()).replace("-", ""));
			
			// A zero change skips the ratio and shows "(0.00%)" in green.
			if(tickItem.getChange() != 0 ){
				// The change is taken as a share of the previous price, which is last minus
				// change: last 105 and change 5 give 5 / 100 × 100 = 5.0; last 95 and change -5
				// give -5.0.
				Double changPercentageDouble = (tickItem.getChange() / (tickItem.getLastTradePrice() - tickItem.getChange()))*100;
				// The sign is read from the formatted text, so the colour matches what
				// amountFormat renders, and then the minus is dropped for display.
				if (AppState.amountFormat.format(changPercentageDouble).contains("-")) {
					
					holder.changePercentage.setTextColor(context.getResources().getColor(R.color.pink));
					holder.changePercentage.setText("("+ AppState.amountFormat.format(changPercentageDouble).replace("-", "") + "%)");
					
				} else {
					
					holder.changePercentage.setTextColor(context.getResources().getColor(R.color.green));
					holder.changePercentage.setText("("+AppState.amountFormat.format(changPercentageDouble).replace("-", "") + "%)");
				}
			} else {
				holder.changePercentage.setTextColor(context.getResources().getColor(R.color.green));
				holder.changePercentage.setText("(0.00%)");
			}
			
			holder.totalTradeVol.setText(AppState.quantityFormat.format(tickItem.getVolume()));
			
			holder.lastTradeVolValue.setText(AppState.quantityFormat.format(tickItem.getLastTradeVolume()));
			
			holder.averageValue.setText(AppState.amountFormat.format(tickItem.getAveragePrice()));
			
			// Buy price colour: HIGH is green, LOW is yellow, and any other trend is light blue.
			if(tickItem.buyTrend.equals(PriceTrend.HIGH)){
				holder.buy.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tickItem.buyTrend.equals(PriceTrend.LOW)){
				holder.buy.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				holder.buy.setTextColor(context.getResources().getColor(R.color.light_blue));
			}
			
			holder.buy.setText((AppState.contractNames.contains(tickItem.getScrip()))? AppState.getNumberFormat().format(tickItem.getBuyPrice()) : AppState.amountFormat.format(tickItem.getBuyPrice()));
			
			// The sell side uses the same HIGH/LOW colours, with indigo in place of light blue as
			// its neutral colour.
			if(tickItem.sellTrend.equals(PriceTrend.HIGH)){
				holder.sell.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tickItem.sellTrend.equals(PriceTrend.LOW)){
				holder.sell.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				holder.sell.setTextColor(context.getResources().getColor(R.color.indigo));
			}
			
			holder.sell.setText((AppState.contractNames.contains(tickItem.getScrip()))? AppState.getNumberFormat().format(tickItem.getSellPrice()) : AppState.amountFormat.format(tickItem.getSellPrice()));
			
			// The buy volume follows the buy price's colour scheme, with light blue as neutral.
			if(tickItem.buyVolumeTrend.equals(PriceTrend.HIGH)){
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tickItem.buyVolumeTrend.equals(PriceTrend.LOW)){
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				holder.buyVolume.setTextColor(context.getResources().getColor(R.color.light_blue));
			}
			
			holder.buyVolume.setText(AppState.quantityFormat.format(tickItem.getBuyVolume()));
			
			// The sell volume follows the sell price's colour scheme, with indigo as neutral.
			if(tickItem.sellVolumeTrend.equals(PriceTrend.HIGH)){
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.green));
			}else if(tickItem.sellVolumeTrend.equals(PriceTrend.LOW)){
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.yellow));
			}else{
				holder.sellVolume.setTextColor(context.getResources().getColor(R.color.indigo));
			}
			
			holder.sellVolume.setText(AppState.quantityFormat.format(tickItem.getSellVolume()));
			
			// The low and high use the same contractNames choice of format as the other prices.
			holder.lowValue.setText(AppState.contractNames.contains(tickItem.getScrip()) ? AppState.getNumberFormat().format(tickItem.getLow()) : AppState.amountFormat.format(tickItem.getLow()));
			
			holder.highValue.setText(AppState.contractNames.contains(tickItem.getScrip()) ? AppState.getNumberFormat().format(tickItem.getHigh()) : AppState.amountFormat.format(tickItem.getHigh()));
				
		}else{
			// With no quote, the key itself is shown: "ABC:XYZ" becomes scrip "ABC" and market
			// "XYZ", and with more colons only the first two segments are used.
			String name = markets.get(position);
			
			if(name.indexOf(":") >= 0){
				holder.scrip.setText(name.split("\\:", -1)[0]);
				holder.marketName.setText(name.split("\\:", -1)[1]);
			}else{
				// A key without a colon blanks both fields, so a recycled cell does not keep the
				// previous row's names.
				holder.scrip.setText("");
				holder.marketName.setText("");
			}
			
			// Every value field is reset to a zero placeholder so that a reused cell shows none of
			// another row's numbers.
			holder.scripName.setText("");
			holder.lastTradePrice.setText("0.00");
			holder.change.setText("0.00");
			holder.changePercentage.setText("(0.00%)");
			holder.totalTradeVol.setText("0.00");
			holder.lastTradeVolValue.setText("0.00");
			holder.averageValue.setText("0.00");
			holder.buy.setText("0");
			holder.sell.setText("0");
			holder.buyVolume.setText("0");
			holder.sellVolume.setText("0");
			holder.lowValue.setText("0.00");
			holder.highValue.setText("0.00");
		}
		
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Holds the child views found once per inflated cell, so that getView only sets their text and
	 * colour on reuse.
	 */
	private static class ViewHolder {
		public TextView marketName;
		public AutoResizeTextView scrip;
		public AutoResizeTextView scripName;
		public AutoResizeTextView lastTradePrice;
		public TextView change;
		public TextView changePercentage;
		public TextView totalTradeVol;
		public TextView lastTradeVolValue;
		public TextView averageValue;
		public AutoResizeTextView buy;
		public AutoResizeTextView sell;
		public AutoResizeTextView buyVolume;
		public AutoResizeTextView sellVolume;
		public TextView lowValue;
		public TextView highValue;
		public ImageView arrow;
	}
}
