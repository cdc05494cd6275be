/*
 * Public references to a Trade Log row's views: nine text views, the headerRow table row and a
 * separator layout.
 */
package com.rensatra.tick.holder;

import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

/**
 * The views of a Trade Log row.
 */
public class TradeLogHolder {
    public TextView scrip;
    public TextView market;
    public TextView orderNo;
    public TextView time;
    public TextView volume;
    public TextView buyTotal;
    public TextView buyAverage;
    public TextView sellTotal;
    public TextView sellAverage;
    public TableRow headerRow;
    public RelativeLayout separator;
}
