/*
 * Holds process-wide settings as public static fields that other code reads and may overwrite at
 * run time: server and site URLs that start empty, feature switches, and timings.
 */
package com.rensatra.tick.Util;

public class AppConfig
{
    public static String settingsUrl = "";
    public static String serverUrl = "";
    public static String websiteUrl = "";

    public static boolean debugMode = false;
    public static boolean loggedIn = false;
    public static boolean logEnabled = true;
    /**
     * Each feature switch starts false, so the feature stays off until some code sets its flag.
     */
    public static boolean allowShortSell = false;
    public static boolean allowLbBuy = false;
    public static boolean allowLbSell = false;
    public static boolean allowPmex = false;
    public static boolean allowFok = false;
    public static boolean allowMit = false;
    public static boolean allowMboMbp = false;
    public static boolean allowCapitalAnalytics = false;
    public static boolean secondaryPasswordRequired = false;

    /**
     * Timings are in milliseconds, so 3 * 1000 is three seconds; SessionManager waits pingInterval
     * before posting the next ping.
     */
    public static long readTimeout = 3 * 1000;
    public static long messageInterval = 2 * 1000;
    public static long mbpInterval = 2 * 1000;
    public static long mboInterval = 2 * 1000;
    public static long pingInterval = 3 * 1000;
    public static long feedInterval = 2 * 1000;
    public static long retryDelay = 1000;
    public static long indicesDelay = 1000;
    public static long feedDelay = 500;
    public static long mboStartDelay = 0;
    public static long mbpStartDelay = 0;
    public static long indicesInterval = 15000;

}
