/*
 * Shows a copy of the outstanding orders, one fresh outstanding_log_cell row per position, with
 * the scrip styled by order side. The adapter is its own click listener: each row's cancel button
 * and sell-average field carry their position as a tag. onClick maps that position back to an
 * order number for CancelActivity. One OutstandingHolder instance is shared by every row.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.AutoResizeTextView;
import com.rensatra.tick.Order.CancelActivity;
import com.rensatra.tick.Util.Utilities;
import com.rensatra.tick.model.Order;
import com.rensatra.tick.holder.OutstandingHolder;

import java.util.ArrayList;

/**
 * Adapter for outstanding orders. Tapping the cancel button or the sell-average field on a row
 * opens CancelActivity for that row's order.
 */
public class OutstandingLogAdapter extends BaseAdapter implements View.OnClickListener {

    private ArrayList<Order> trades = new ArrayList<Order>();
    private LayoutInflater inflater = null;
    /**
     * Overwritten on every getView call and never stored in a view, so no code can rely on its
     * fields afterwards.
     */
    private OutstandingHolder holder = new OutstandingHolder();
    /**
     * Used both to inflate rows and to start CancelActivity from onClick.
     */
    private Context context;

    public OutstandingLogAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public synchronized void setTrades(ArrayList<Order> trades) {
        // The orders are copied into the adapter's own list, so a later change to the caller's
        // list is not shown until the next setTrades; a null list throws.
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
        // A new row is inflated on every call and convertView is not used. This means the shared
        // holder's fields point at the row built in this call only, and only until getView
        // returns.
        View vi = inflater.inflate(R.layout.outstanding_log_cell, null);

        // Each id must exist in outstanding_log_cell with the cast type, or getView throws.
        holder.scrip = (AutoResizeTextView) vi.findViewById(R.id.txtScrip);
        holder.market = (TextView) vi.findViewById(R.id.txtMarket);
        holder.orderNo = (TextView) vi.findViewById(R.id.txtOrderNo);
        holder.time = (TextView) vi.findViewById(R.id.txtTime);
        holder.buyTotal = (TextView) vi.findViewById(R.id.txtBuyTotal);
        holder.sellAverage = (TextView) vi.findViewById(R.id.txtSellAverage);
        holder.cancelButton = (ImageButton) vi.findViewById(R.id.btnCancel);
        holder.scripLayout = (RelativeLayout) vi.findViewById(R.id.layoutScrip);

        // The row position is kept in the tag so onClick can find the order
        holder.cancelButton.setOnClickListener(OutstandingLogAdapter.this);
        holder.cancelButton.setTag(position);
        holder.sellAverage.setOnClickListener(OutstandingLogAdapter.this);
        // The sell-average field gets the same listener and position tag, so tapping it also opens
        // the cancel screen.
        holder.sellAverage.setTag(position);

        // position must be below getCount, or get throws.
        Order trade = trades.get(position);
        Utilities.logDebug(position + "  OL view  = " + trade);
        holder.scrip.setText(trade.scrip);
        holder.market.setText(trade.market);
        // Called after setText so the size fits the new scrip text.
        holder.scrip.resizeText();
        holder.orderNo.setText(trade.orderNumber);
        holder.time.setText(trade.time);
        holder.buyTotal.setText(trade.buyTotal);
        holder.sellAverage.setText(trade.sellAverage);

        // Only "Buy", in any case, gets the buy border and colour. Every other side, including
        // unknown values, is styled as a sell. side must not be null.
        if (trade.side.equalsIgnoreCase("Buy")) {
            holder.scripLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.border_buy));
            holder.scrip.setTextColor(vi.getResources().getColor(R.color.buy));
        } else {
            holder.scripLayout.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.border_sell));
            holder.scrip.setTextColor(vi.getResources().getColor(R.color.sell));
        }

        // The row is returned untagged, so a recycled convertView passed in later carries no
        // holder; getView ignores it anyway.
        return vi;
    }

    @Override
    public void onClick(View v) {
        // The tag holds the position from when the row was drawn. It is looked up in the trades
        // list as it stands at click time.
        Integer position = (Integer) v.getTag();
        // If setTrades shrank the list after the row was drawn, the tagged position can be past
        // the end and the lookup below throws.
        Intent intent = new Intent(context, CancelActivity.class);
        // The key "OrderNumber" must match the one the cancel screen reads.
        intent.putExtra("OrderNumber", trades.get(position).orderNumber);
        context.startActivity(intent);
    }
}
