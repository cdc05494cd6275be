/*
 * Holds the single text view that names a market in its row.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of a market row.
 */
public class MarketViewHolder {
    public TextView marketName;
}
