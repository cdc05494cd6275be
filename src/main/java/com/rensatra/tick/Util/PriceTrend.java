/*
 * Quote's trend fields hold these values and start at UNCHANGED.
 */
package com.rensatra.tick.Util;

/**
 * Direction of a value against its previous feed value.
 */
public enum PriceTrend
{
    HIGH, LOW, UNCHANGED
}
