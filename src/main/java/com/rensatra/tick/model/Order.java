/*
 * Public strings set directly and null until assigned, with side and remark alongside the buy and
 * sell totals and averages.
 */
package com.rensatra.tick.model;

/**
 * One order or trade row of the trade and outstanding logs, as display text.
 */
public class Order {
    public String scrip;
    public String market;
    public String orderNumber;
    public String time;
    public String side;
    public String volume;
    public String buyTotal;
    public String buyAverage;
    public String sellTotal;
    public String sellAverage;
    public String remark;
}
