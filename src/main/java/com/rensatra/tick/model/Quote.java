/*
 * Mutable holder of one quote: identity strings, prices as doubles and counts as longs. Each field
 * has a plain setter, and the fields read elsewhere also have getters. The trend fields are public
 * and written from outside; nothing in this class compares or updates them. getKey joins scrip and
 * market into the key the quote is stored and subscribed under, in the same form as Scrip.getKey.
 */
package com.rensatra.tick.model;

import com.rensatra.tick.Util.PriceTrend;

/**
 * A scrip's quote on a market, from a feed record or a singlefeed reply. Each trend compares a
 * value with the previous quote under the same key and starts UNCHANGED.
 */
public class Quote {
    /**
     * Identity strings start as "", so getKey never yields "null" for an unset part; a new Quote
     * has the key ":".
     */
    private String scrip = "";
    private String market = "";
    private String name = "";
    /**
     * Numeric fields stay at zero until a setter runs, so an unfilled quote reads 0.0 for prices
     * and 0 for counts.
     */
    private long tradeTime;
    private double lastTradePrice;
    private double open;
    private long volume;
    private String companyName = "";
    private String exchange = "";
    private double high;
    private String status = "";
    private double low;
    private String type = "";
    private double buyPrice;
    private double sellPrice;
    private double close;
    /**
     * buyVolume and sellVolume are doubles, while buyQuantity and sellQuantity are longs.
     */
    private double buyVolume;
    private double sellVolume;
    private long tradeCount;
    private double change;
    private double changePercent;
    private double averagePrice;
    private double tradeValue;
    private long buyQuantity;
    private long sellQuantity;
    private long lastTradeVolume;

    /**
     * Public and mutable: whoever compares two quotes writes the result straight into these
     * fields, with no setter or getter in between.
     */
    public PriceTrend lastTrend = PriceTrend.UNCHANGED;
    public PriceTrend volumeTrend = PriceTrend.UNCHANGED;
    public PriceTrend highTrend = PriceTrend.UNCHANGED;
    public PriceTrend lowTrend = PriceTrend.UNCHANGED;
    public PriceTrend buyTrend = PriceTrend.UNCHANGED;
    public PriceTrend sellTrend = PriceTrend.UNCHANGED;
    public PriceTrend buyVolumeTrend = PriceTrend.UNCHANGED;
    public PriceTrend sellVolumeTrend = PriceTrend.UNCHANGED;
    public PriceTrend trend = PriceTrend.UNCHANGED;

    public String getScrip() {
        return scrip;
    }

    public void setScrip(String scrip) {
        this.scrip = scrip;
    }

    public String getMarket() {
        return market;
    }

    public void setMarket(String market) {
        this.market = market;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Several setters, this one among them, have no matching getter, so the value is stored but
     * cannot be read back through this class.
     */
    public void setTradeTime(long tradeTime) {
        this.tradeTime = tradeTime;
    }

    public double getLastTradePrice() {
        return lastTradePrice;
    }

    public void setLastTradePrice(double lastTradePrice) {
        this.lastTradePrice = lastTradePrice;
    }

    public void setOpen(double open) {
        this.open = open;
    }

    public long getVolume() {
        return volume;
    }

    public void setVolume(long volume) {
        this.volume = volume;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public double getHigh() {
        return high;
    }

    public void setHigh(double high) {
        this.high = high;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public double getLow() {
        return low;
    }

    public void setLow(double low) {
        this.low = low;
    }

    public void setType(String type) {
        this.type = type;
    }

    public double getBuyPrice() {
        return buyPrice;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice = buyPrice;
    }

    public double getSellPrice() {
        return sellPrice;
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice = sellPrice;
    }

    public void setClose(double close) {
        this.close = close;
    }

    public double getBuyVolume() {
        return buyVolume;
    }

    public void setBuyVolume(double buyVolume) {
        this.buyVolume = buyVolume;
    }

    public double getSellVolume() {
        return sellVolume;
    }

    public void setSellVolume(double sellVolume) {
        this.sellVolume = sellVolume;
    }

    public void setTradeCount(long tradeCount) {
        this.tradeCount = tradeCount;
    }

    /**
     * change and changePercent are stored separately; this class derives neither from the other or
     * from the prices.
     */
    public double getChange() {
        return change;
    }

    public void setChange(double change) {
        this.change = change;
    }

    public void setChangePercent(double changePercent) {
        this.changePercent = changePercent;
    }

    public double getAveragePrice() {
        return averagePrice;
    }

    public void setAveragePrice(double averagePrice) {
        this.averagePrice = averagePrice;
    }

    public void setTradeValue(double tradeValue) {
        this.tradeValue = tradeValue;
    }

    public void setBuyQuantity(long buyQuantity) {
        this.buyQuantity = buyQuantity;
    }

    public void setSellQuantity(long sellQuantity) {
        this.sellQuantity = sellQuantity;
    }

    public long getLastTradeVolume() {
        return lastTradeVolume;
    }

    /**
     * "SCRIP:MARKET", the key of AppState.marketMap and of the feed subscription.
     */
    public String getKey() {
        // Plain concatenation with a colon: scrip "AB" on market "M1" gives "AB:M1". This matches
        // Scrip.getKey, so a Scrip with symbol AB on market M1 has the same key.
        return scrip + ":" + market;
    }
}
