/*
 * Public references to one index row's views: the index value as an AutoResizeTextView, an arrow
 * image, and plain text views for change, volume, value, and the high and low with their changes.
 */
package com.rensatra.tick.holder;

import android.widget.ImageView;
import android.widget.TextView;
import com.rensatra.tick.Component.AutoResizeTextView;

/**
 * The views of an index row.
 */
public class IndexViewHolder {
    public TextView indexName;
    public AutoResizeTextView index;
    public TextView indexChange;
    public TextView indexChangePercentage;
    public TextView volume;
    public TextView value;
    public TextView high;
    public TextView highChange;
    public TextView highChangePercentage;
    public TextView low;
    public TextView lowChange;
    public TextView lowChangePercentage;
    public ImageView arrow;
}
