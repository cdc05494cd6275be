/*
 * Holds the state of one logged-in session: credentials and server identifiers, connection flags
 * read by session handling, shared number formats, and the scrip, contract, quote and order
 * collections. DatabaseHelper.loadScrips and loadContracts fill the scrip and contract
 * collections, SessionManager appends orders and updates the connection fields, and resetState
 * returns most fields to their starting values between logins.
 */
package com.rensatra.tick.Util;

import android.content.Context;
import android.os.Build;

import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.Contract;
import com.rensatra.tick.model.DisplayMessage;
import com.rensatra.tick.model.IndexItem;
import com.rensatra.tick.model.Quote;
import com.rensatra.tick.model.Scrip;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeSet;

/**
 * Process-wide mutable state in static fields. resetState clears the login session, with its
 * watch list, but leaves appContext, the formats, contractNames, contractKeys, contractList and
 * scripKeys as they are.
 */
public class AppState
{
    public static Context appContext;                       //Application context
    public static String sessionDate = "";                   //Session date, MM/dd/yyyy
    public static String mboFeed = "";
    public static String mbpFeed = "";                   //Last MBP feed

    public static Date lastLoginDate;
    public static String userId = "";
        public static String password = "";
    public static String sessionId = "";
    public static int loginStatus = -10;
    public static String userCode = "";
    public static long orderNumber = 1;
    public static String checkPriceLimit = "";
    public static String loginAccount = "";
    public static String versionDetails = "";
    public static String positionTitles = "";
    public static String defaultMultiplier = "1";
    public static String customErrorMessage = "";
    public static String customMessage = "";
    public static String loginTime = "";
    public static String appVersion = "v1.1";

    public static String marketStatus = "";
    public static String preferredAccountNumber = "";
    public static String preferredAccountName = "";
    /**
     * Read from Build.VERSION.RELEASE once, when the class loads; resetState leaves it as is.
     */
    public static String osVersion = Build.VERSION.RELEASE;
    public static String lastMessage = "";                  //Last message received from server

    /**
     * SessionManager.reconnect adds one per attempt; once it reaches 5, an ENDUP result shows the
     * expiry prompt instead of retrying, and the prompt's Re-Login button or resetState set it
     * back to 0.
     */
    public static int reconnectCount = 0;           //Number of session re-establish attempts

    public static boolean reloginRequested = false;
    public static boolean sessionEnded = false;
    public static boolean isConnected = false;      //Connected flag, if true ping polling continues
    public static boolean loggedOut = false;         //Logged out, if true session expiry handling is skipped
    /**
     * resetState does not touch this flag, so its value carries over into the next login.
     */
    public static boolean expiryPromptAllowed = true;       //If true the session expired dialog may be shown

    /**
     * One instance shared by every caller; getNumberFormat changes its fraction settings in place,
     * so code using this field directly sees those settings once getNumberFormat has run.
     */
    public static NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * Always two decimals with grouping: 1234567.5 formats as "1,234,567.50" in a locale whose
     * symbols are comma and period.
     */
    public static DecimalFormat amountFormat = new DecimalFormat("###,###,##0.00");
    /**
     * No decimal places; the grouping size comes from the last group, so 1234567 formats as
     * "1,234,567".
     */
    public static DecimalFormat quantityFormat = new DecimalFormat("##,###,###,###");

    /**
     * Filled by DatabaseHelper.loadScrips and keyed by Scrip.getKey; scripsByExchange and
     * scripsBySector group the same Scrip objects by market name and by sector name.
     */
    public static Map<String, Scrip> scripMap = new HashMap<>();
    public static Map<String, IndexItem> indexMap = new HashMap<>();
    public static Map<String, ArrayList<Scrip>> scripsByExchange = new HashMap<>();
    public static Map<String, ArrayList<Scrip>> scripsBySector = new HashMap<>();
    public static Map<String, Quote> marketMap = new HashMap<>();
    /**
     * Paired with orderList: SessionManager.addOrder puts a message in both only when its key is
     * new, so the two stay in step.
     */
    public static LinkedHashMap<String, DisplayMessage> orderMap = new LinkedHashMap<>();

    public static ArrayList<DisplayMessage> orderList = new ArrayList<>();
    /**
     * TreeSets keep entries sorted and drop duplicates, so symbol "XYZ" in markets "A" and "B"
     * appears once here but as "XYZ:A" and "XYZ:B" in scripKeys.
     */
    public static TreeSet<String> scripNames = new TreeSet<>();
    public static TreeSet<String> contractNames = new TreeSet<>();
    public static TreeSet<String> scripKeys = new TreeSet<>();
    public static TreeSet<String> contractKeys = new TreeSet<>();

    /**
     * Resets the shared instance to 0 to 4 fraction digits on every call before returning it, so
     * 12.5 formats as "12.5" and 1.234567 rounds to "1.2346".
     */
    public static NumberFormat getNumberFormat()
    {
        numberFormat.setMaximumFractionDigits(4);
        numberFormat.setMinimumFractionDigits(0);

        return numberFormat;
    }

    public static ArrayList<Account> accountList = new ArrayList<>();

    public static ArrayList<String> recentMessages = new ArrayList<>();

    public static ArrayList<Scrip> scripList = new ArrayList<>();

    public static ArrayList<Contract> contractList = new ArrayList<>();

    public static void resetState() {
        userId = "";
        password = "";
        sessionId = "";
        loginStatus = -10;
        userCode = "";
        orderNumber = 1;
        checkPriceLimit = "";
        loginAccount = "";
        versionDetails = "";
        positionTitles = "";
        customErrorMessage = "";
        customMessage = "";
        loginTime = "";
        marketStatus = "";

        lastMessage = "";

        // Unlike their starting value "", these become null, so code reading them after a reset
        // must allow for null.
        preferredAccountNumber = null;
        preferredAccountName = null;

        lastLoginDate = null;

        scripMap.clear();
        indexMap.clear();
        scripsByExchange.clear();
        scripsBySector.clear();

        marketMap.clear();
        orderMap.clear();
        orderList.clear();
        scripNames.clear();
        accountList.clear();
        recentMessages.clear();
        scripList.clear();
        watchList.clear();
        uniqueScrips.clear();
        HomeActivity.profileLoaded = false;

        reloginRequested = false;
        sessionEnded = false;
        isConnected = false;
        loggedOut = false;

        mboFeed = "";
        mbpFeed = "";
        sessionDate = "";

        reconnectCount = 0;
    }

    /**
     * contains treats two Scrip objects as equal when "market : symbol" matches ignoring case, so
     * "A : xyz" matches "a : XYZ"; only when none match does it fall back to the list's usual
     * equals check.
     */
    public static ArrayList<Scrip> uniqueScrips =
            new ArrayList<Scrip>() {
                @Override
                public boolean contains(Object o) {
                    Scrip s = (Scrip) o;
                    String string = s.getMarketName() + " : " + s.getSymbol();
                    for (int i = 0; i < uniqueScrips.size();i++) {
                        String string1 = uniqueScrips.get(i).getMarketName() + " : " + uniqueScrips.get(i).getSymbol();
                        if (string.equalsIgnoreCase(string1)) {
                            return true;
                        }
                    }
                    return super.contains(o);
                }
            };

    /**
     * toString ends every entry with ";", so ["XYZ:A", "XYZ:B"] gives "XYZ:A;XYZ:B;"; an empty
     * list gives the fixed "ABC:REG" instead, with no semicolon.
     */
    public static ArrayList<String> watchList =
            new ArrayList<String>() {
                @Override
                public String toString() {
                    StringBuffer buffer = new StringBuffer();
                    for (int i = 0; i < this.size(); i++) {
                        buffer.append(this.get(i));
                        buffer.append(";");
                    }
                    if (buffer.length() <= 0)
                        buffer.append("ABC:REG");

                    return buffer.toString();
                }
            };

}
