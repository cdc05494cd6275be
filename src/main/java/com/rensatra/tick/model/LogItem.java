/*
 * Public strings set directly. The log adapters colour a row as buy only when side equals "Buy",
 * ignoring case.
 */
package com.rensatra.tick.model;

/**
 * One row of a consolidated log, as display text.
 */
public class LogItem {
    public String market;
    public String scrip;
    public String side;
    public String average;
    public String totalVolume;
    public String totalValue;
}
