/*
 * Holds the single text view that shows a message's text.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of a message row.
 */
public class MessageHolder {
    public TextView messageText;
}
