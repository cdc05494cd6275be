/*
 * Public text fields for one Collateral holding, set and read directly. Every field is null until
 * assigned.
 */
package com.rensatra.tick.model;

/**
 * One holding of the Collateral list, as display text.
 */
public class CollateralItem {
    public String scrip;
    public String netQty;
    public String buyTotal;
    public String buyAverage;
    public String sellAverage;
    public String sellTotal;
    public String mtmPrice;
    public String mtmAmount;
    public String transactionAmount;
    public String mtmValue;
    public String settledProfitLoss;
    public String unsettledProfitLoss;
}
