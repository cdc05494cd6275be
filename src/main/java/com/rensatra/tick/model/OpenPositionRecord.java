/*
 * Thirteen public strings set directly. Each is null until assigned, and nothing here parses or
 * checks the numbers.
 */
package com.rensatra.tick.model;

/**
 * One net position of the Open Position list, as display text.
 */
public class OpenPositionRecord {
    public String scrip;
    public String netQty;
    public String buyTotal;
    public String buyAverage;
    public String buyPending;
    public String sellTotal;
    public String sellAverage;
    public String sellPending;
    public String transactionAmount;
    public String mtmPrice;
    public String mtmAmount;
    public String settledProfitLoss;
    public String unsettledProfitLoss;
}
