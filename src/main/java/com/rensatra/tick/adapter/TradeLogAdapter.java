/*
 * Shows a copy of the trade log, one fresh trade_log_cell row per Order, filling nine text fields
 * and colouring the header row and separator by side. All building happens inside one try block,
 * so a failure on any row is printed and the row is still returned. A single TradeLogHolder field
 * is reused by every call.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.model.Order;
import com.rensatra.tick.holder.TradeLogHolder;

import java.util.ArrayList;

/**
 * Trade log adapter with one row per Order. The header row and the separator are coloured by the
 * order's side.
 */
public class TradeLogAdapter extends BaseAdapter {

    private ArrayList<Order> trades = new ArrayList<Order>();
    private LayoutInflater inflater = null;
    /**
     * Overwritten on each getView and never attached to a row, so it only holds meaning during
     * that call.
     */
    private TradeLogHolder holder = new TradeLogHolder();
    private Context context;

    public TradeLogAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public synchronized void setTrades(ArrayList<Order> trades) {
        // The list is copied in, so later changes to the caller's list show only after the next
        // setTrades; a null argument throws.
        this.trades.clear();
        this.trades.addAll(trades);
        notifyDataSetChanged();
    }

    //  Return the count of the object in the adapter
    public int getCount() {
        return trades.size();
    }

    //  Return the item in that particular position
    public Object getItem(int position) {
        return trades.get(position);
    }

    //  Return the item id
    public long getItemId(int position) {
        return position;
    }

    //  Return the views
    public View getView(int position, View convertView, ViewGroup parent) {
        // If inflate itself throws, vi still holds convertView, which may be null, and that is
        // what gets returned.
        View vi = convertView;
        
        // A new row is inflated on every call, replacing convertView. The shared holder's fields
        // point at this row only while getView runs.
        try{ vi = inflater.inflate(R.layout.trade_log_cell, null);

        	holder.scrip = (TextView) vi.findViewById(R.id.txtScrip);
        	holder.market = (TextView) vi.findViewById(R.id.txtMarket);
        	holder.orderNo = (TextView) vi.findViewById(R.id.txtOrderNo);
        	holder.time = (TextView) vi.findViewById(R.id.txtTime);
        	holder.volume = (TextView) vi.findViewById(R.id.txtVolume);
        	holder.buyTotal = (TextView) vi.findViewById(R.id.txtBuyTotal);
        	holder.buyAverage = (TextView) vi.findViewById(R.id.txtBuyAverage);
        	holder.sellTotal = (TextView) vi.findViewById(R.id.txtSellTotal);
        	holder.sellAverage = (TextView) vi.findViewById(R.id.txtSellAverage);
        	// The header must be a TableRow and the separator a RelativeLayout in the layout, or
        	// the casts throw into the catch below.
        	holder.headerRow = (TableRow) vi.findViewById(R.id.layoutHeader);
        	holder.separator = (RelativeLayout)vi.findViewById(R.id.layoutSeparator);


        	// An out-of-range position also lands in the catch, leaving the row with the layout's
        	// default text.
        	Order trade = trades.get(position);
        	holder.scrip.setText(trade.scrip);
        	holder.market.setText(trade.market);
        	holder.orderNo.setText(trade.orderNumber);
        	holder.time.setText(trade.time);
        	holder.volume.setText(trade.volume);
        	holder.buyTotal.setText(trade.buyTotal);
        	holder.buyAverage.setText(trade.buyAverage);
        	holder.sellTotal.setText(trade.sellTotal);
        	holder.sellAverage.setText(trade.sellAverage);

        	// Only "Buy", in any case, gets the buy colour. Any other side gets the sell colour.
        	// Header and separator always share one colour. side must not be null.
        	if (trade.side.equalsIgnoreCase("Buy")) {
        		// Read once and shared here; the sell branch reads its colour separately for each
        		// view, with the same result.
        		int color = vi.getResources().getColor(R.color.buy);
        		holder.headerRow.setBackgroundColor(color);
        		holder.separator.setBackgroundColor(color);
        	} else {
        		holder.headerRow.setBackgroundColor(vi.getResources().getColor(R.color.sell));
        		holder.separator.setBackgroundColor(vi.getResources().getColor(R.color.sell));
        	}
        }
        catch(Exception ex){ex.printStackTrace();}

        // If anything above throws, the trace is printed and the new row is still returned,
        // possibly only partly filled.
        return vi;
    }
}
