/*
 * Public references to an Outstanding Log row's views: the scrip as an AutoResizeTextView inside
 * scripLayout, plain texts for market, order number, time and totals, and the cancel image button.
 */
package com.rensatra.tick.holder;

import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import com.rensatra.tick.Component.AutoResizeTextView;

/**
 * The views of an Outstanding Log row.
 */
public class OutstandingHolder {
    public AutoResizeTextView scrip;
    public TextView market;
    public TextView orderNo;
    public TextView time;
    public TextView buyTotal;
    public TextView sellAverage;
    public ImageButton cancelButton;
    public RelativeLayout scripLayout;
}
