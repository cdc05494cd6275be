/*
 * Public references to the twelve text views of one Collateral row. txtMTMAmount and txtMTM_Amount
 * are two separate fields, each needing its own view.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of a Collateral row.
 */
public class CollateralViewHolder {
    public TextView txtScrip;
    public TextView txtNetQty;
    public TextView txtBuyTotal;
    public TextView txtBuyAverage;
    public TextView txtSellAverage;
    public TextView txtSellTotal;
    public TextView txtMTMPrice;
    public TextView txtMTMAmount;
    public TextView txtTransactionAmount;
    public TextView txtMTM_Amount;
    public TextView txtSettledProfitLoss;
    public TextView txtUnsettledProfitLoss;
}
