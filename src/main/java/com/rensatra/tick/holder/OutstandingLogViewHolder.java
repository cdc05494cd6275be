/*
 * Public references to a consolidated log row's views. Both consolidate log adapters fill it, and
 * layoutHeader is the table row they colour by side.
 */
package com.rensatra.tick.holder;

import android.widget.TableRow;
import android.widget.TextView;
import com.rensatra.tick.Component.AutoResizeTextView;

/**
 * The views of a consolidated log row.
 */
public class OutstandingLogViewHolder {
    public TextView txtMarket;
    public AutoResizeTextView txtScrip;
    public AutoResizeTextView txtAverage;
    public AutoResizeTextView txtTotalVolume;
    public AutoResizeTextView txtTotalValue;
    public TableRow layoutHeader;
}
