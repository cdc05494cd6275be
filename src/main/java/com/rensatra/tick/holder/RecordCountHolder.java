/*
 * Holds the single text view of a list's record count footer.
 */
package com.rensatra.tick.holder;

import android.widget.TextView;

/**
 * The views of the "n of N Records." footer of a list.
 */
public class RecordCountHolder {
    public TextView recordCountText;
}
