/*
 * Text views for one scrip row: symbol, name, market and sector.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of a scrip row.
 */
public class ScripHolder {
    public TextView symbol;
    public TextView symbolName;
    public TextView market;
    public TextView sectorName;
}
