/*
 * Four strings, "" by default, with a colon-joined key and a toString that returns just the
 * symbol.
 */
package com.rensatra.tick.model;

/**
 * A tradable scrip: its symbol on a market, its company name and its sector.
 */
public class Scrip {
    private String marketName = "";
    private String symbol = "";
    private String symbolName = "";
    private String sectorName = "";

    public Scrip() {
    }

    /**
     * The symbol comes first, although marketName is declared first; company name and sector stay
     * "".
     */
    public Scrip(String symbol, String marketName) {
        this.symbol = symbol;
        this.marketName = marketName;
    }

    public String getMarketName() {
        return marketName;
    }

    public void setMarketName(String marketName) {
        this.marketName = marketName;
    }

    public String getSymbol() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol = symbol;
    }

    public String getSymbolName() {
        return symbolName;
    }

    public void setSymbolName(String symbolName) {
        this.symbolName = symbolName;
    }

    public String getSectorName() {
        return sectorName;
    }

    public void setSectorName(String sectorName) {
        this.sectorName = sectorName;
    }

    /**
     * "SYMBOL:MARKET", the key of AppState.scripMap.
     */
    public String getKey() {
        // Symbol "AB" on market "M1" gives "AB:M1", the same form as Quote.getKey, so one symbol
        // on two markets gets two keys.
        return symbol + ":" + marketName;
    }

    /**
     * The symbol, which the scrip lists search and index by.
     */
    @Override
    public String toString() {
        // The market is not part of it, so one symbol's entries on two markets show the same text.
        return symbol;
    }
}
