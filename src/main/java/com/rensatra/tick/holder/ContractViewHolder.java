/*
 * Public references to the four text views of one contract row.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of a contract row.
 */
public class ContractViewHolder {
    public TextView txtContract;
    public TextView txtContractName;
    public TextView txtDate;
    public TextView txtExchange;
}
