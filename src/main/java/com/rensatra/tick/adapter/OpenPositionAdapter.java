/*
 * Shows open trading positions as list rows, one record per row with thirteen text columns.
 * setPositions copies the caller's records into the adapter and triggers a refresh; the list view
 * then asks getView for each visible row. getView inflates a row only when none is recycled,
 * caches its thirteen TextViews in a holder kept in the row tag, and copies the record's fields
 * straight into them.
 */
package com.rensatra.tick.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.model.OpenPositionRecord;
import com.rensatra.tick.holder.PositionHolder;

import java.util.ArrayList;

public class OpenPositionAdapter extends BaseAdapter {

    /**
     * Owned by the adapter; setPositions copies into it so the caller's list can change without
     * affecting the displayed rows.
     */
    private ArrayList<OpenPositionRecord> positions = new ArrayList<OpenPositionRecord>();
    private LayoutInflater inflater = null;
    private Context context;

    public OpenPositionAdapter(Context context) {
        this.context = context;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Clear, add, then notify: the list view only redraws after the new contents are in place. A
     * null argument throws in addAll after the old rows are gone.
     */
    public synchronized void setPositions(ArrayList<OpenPositionRecord> positions) {
        this.positions.clear();
        this.positions.addAll(positions);
        notifyDataSetChanged();
    }

    //  Return the count of the object in the adapter
    public int getCount() {
        return positions.size();
    }

    //  Return the item in that particular position
    public Object getItem(int position) {
        return positions.get(position);
    }

    //  Return the item id
    public long getItemId(int position) {
        // The id is the row index, so it does not stay tied to one record across setPositions
        // calls.
        return position;
    }

    //  Return the views
    public View getView(int position, View convertView, ViewGroup parent) {
        View vi = convertView;
        PositionHolder holder;
        if (convertView == null) {
            holder = new PositionHolder();
            // The open_position_cell layout must contain every id looked up below, or the matching
            // holder field is null and setText throws.
            vi = inflater.inflate(R.layout.open_position_cell, null);

            holder.scrip = (TextView) vi.findViewById(R.id.txtScrip);
            holder.netQty = (TextView) vi.findViewById(R.id.txtNetQty);
            holder.buyTotal = (TextView) vi.findViewById(R.id.txtBuyTotal);
            holder.buyAverage = (TextView) vi.findViewById(R.id.txtBuyAverage);
            holder.buyPending = (TextView) vi.findViewById(R.id.txtBuyPending);
            holder.sellTotal = (TextView) vi.findViewById(R.id.txtSellTotal);
            holder.sellAverage = (TextView) vi.findViewById(R.id.txtSellAverage);
            holder.sellPending = (TextView) vi.findViewById(R.id.txtSellPending);
            holder.transactionAmount = (TextView) vi.findViewById(R.id.txtTransactionAmount);
            holder.mtmPrice = (TextView) vi.findViewById(R.id.txtMTMPrice);
            holder.mtmAmount = (TextView) vi.findViewById(R.id.txtMTMAmount);
            holder.settledProfitLoss = (TextView) vi.findViewById(R.id.txtSettledProfitLoss);
            holder.unsettledProfitLoss = (TextView) vi.findViewById(R.id.txtUnsettledProfitLoss);

            // The holder with all thirteen views is stored once, so recycled rows avoid thirteen
            // findViewById calls.
            vi.setTag(holder);
        } else {
            holder = (PositionHolder) vi.getTag();
        }

        // Every holder field is overwritten for each call, so a recycled row shows nothing from
        // its previous record.
        OpenPositionRecord record = positions.get(position);
        holder.scrip.setText(record.scrip);
        holder.netQty.setText(record.netQty);
        holder.buyTotal.setText(record.buyTotal);
        holder.buyAverage.setText(record.buyAverage);
        holder.buyPending.setText(record.buyPending);
        holder.sellTotal.setText(record.sellTotal);
        holder.sellAverage.setText(record.sellAverage);
        holder.sellPending.setText(record.sellPending);
        holder.transactionAmount.setText(record.transactionAmount);
        holder.mtmPrice.setText(record.mtmPrice);
        holder.mtmAmount.setText(record.mtmAmount);
        holder.settledProfitLoss.setText(record.settledProfitLoss);
        holder.unsettledProfitLoss.setText(record.unsettledProfitLoss);

        return vi;
    }
}
