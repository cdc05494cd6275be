/*
 * Nine read-only strings, set only through the full constructor; the no-argument form leaves every
 * one "".
 */
package com.rensatra.tick.model;

/**
 * One index's statistics from ExStatsFeed, as display text.
 */
public class IndexItem {
    private String symbol = "";
    private String index = "";
    private String change = "";
    private String lowChange = "";
    private String low = "";
    private String highChange = "";
    private String high = "";
    private String volume = "";
    private String value = "";

    public IndexItem() {
    }

    /**
     * The order is symbol, index, change, then lowChange before low and highChange before high,
     * then volume and value. Swapping a pair still compiles, since all are strings, but puts the
     * wrong figure in the field.
     */
    public IndexItem(String symbol, String index, String change, String lowChange, String low, String highChange, String high,
                     String volume, String value) {
        this.symbol = symbol;
        this.index = index;
        this.change = change;
        this.lowChange = lowChange;
        this.low = low;
        this.highChange = highChange;
        this.high = high;
        this.volume = volume;
        this.value = value;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getIndex() {
        return index;
    }

    public String getChange() {
        return change;
    }

    public String getLowChange() {
        return lowChange;
    }

    public String getLow() {
        return low;
    }

    public String getHighChange() {
        return highChange;
    }

    public String getHigh() {
        return high;
    }

    public String getVolume() {
        return volume;
    }

    public String getValue() {
        return value;
    }
}
