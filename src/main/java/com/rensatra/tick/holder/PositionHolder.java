/*
 * Public references to the thirteen text views of one Open Position row, one for each field of
 * OpenPositionRecord, in the same order.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of an Open Position row.
 */
public class PositionHolder {
    public TextView scrip;
    public TextView netQty;
    public TextView buyTotal;
    public TextView buyAverage;
    public TextView buyPending;
    public TextView sellTotal;
    public TextView sellAverage;
    public TextView sellPending;
    public TextView transactionAmount;
    public TextView mtmPrice;
    public TextView mtmAmount;
    public TextView settledProfitLoss;
    public TextView unsettledProfitLoss;
}
