package com.rensatra.tick.Util;

/**
 * Process-wide flags and timings kept in static fields. All durations are milliseconds, so 3 *
 * 1000 is three seconds.
 */
public class AppConfig
{
    public static String sessionId = "";
    public static String userId = "";
    public static String deviceId = "";

    public static boolean debugMode = false;
    public static boolean loggedIn = false;
    public static boolean autoReconnect = true;
    public static boolean sessionExpired = false;
    public static boolean connected = false;
    public static boolean reconnecting = false;
    public static boolean loginInProgress = false;
    public static boolean orderPending = false;
    public static boolean messageShown = false;
    public static boolean pingEnabled = false;
    public static boolean dataLoaded = false;
    public static boolean firstRun = false;

    public static long readTimeout = 3 * 1000;
    public static long connectDelay = 2 * 1000;
    public static long waitDelay = 2 * 1000;
    public static long writeTimeout = 2 * 1000;
    /**
     * SessionManager posts the next ping this long after each result, but only while
     * AppState.isConnected is true.
     */
    public static long pingInterval = 3 * 1000;
    public static long sessionTimeout = 2 * 1000;
    public static long retryDelay = 1000;
    public static long shortDelay = 1000;
    public static long tickDelay = 500;
    public static long lastPingTime = 0;
    public static long lastConnectTime = 0;
    public static long loginTimeout = 15000;

}
