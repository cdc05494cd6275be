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
    /**
     * SessionManager compares this with today's date in the same format to choose between
     * reconnecting and returning to login.
     */
    public static String sessionToken = "";                   //Session date, MM/dd/yyyy
    public static String clientCode = "";
    public static String branchCode = "";                   //Branch Code

    public static Date lastLoginDate;
    public static String accountId = "";
        public static String accountName = "";
    public static String exchangeCode = "";
    public static int maxRetries = -10;
    public static String loginId = "";
    public static long sequenceNumber = 1;
    public static String selectedScrip = "";
    public static String marketName = "";
    public static String scripName = "";
    public static String symbolName = "";
    public static String defaultMultiplier = "1";
    public static String sectorName = "";
    public static String contractName = "";
    public static String contractType = "";
    public static String appVersion = "v1.1";

    public static String exchangeName = "";
    public static String lastMarketDate = "";
    public static String lastContractDate = "";
    public static String osVersion = Build.VERSION.RELEASE;
    public static String lastMessage = "";                  //Last message received from server

    /**
     * Automatic reconnects are tried while this is below 5. The Re-Login button resets it to 0.
     */
    public static int reconnectCount = 0;           //Number of session re-establish attempts

    public static boolean isLoggedIn = false;
    public static boolean isOnline = false;
    public static boolean isConnected = false;      //Connected flag, if true ping polling continues
    public static boolean isLocked = false;         //Lock flag, if true session expiry handling is skipped
    public static boolean isFirstLoad = true;       //If true the session expired dialog may be shown

    public static NumberFormat numberFormat = NumberFormat.getInstance();
    /**
     * With English-locale symbols, 1234567.5 formats as 1,234,567.50.
     */
    public static DecimalFormat amountFormat = new DecimalFormat("###,###,##0.00");
    /**
     * Has no fraction digits: 1234567 formats as 1,234,567.
     */
    public static DecimalFormat quantityFormat = new DecimalFormat("##,###,###,###");

    public static Map<String, Scrip> scripMap = new HashMap<>();
    public static Map<String, IndexItem> contractMap = new HashMap<>();
    public static Map<String, ArrayList<Scrip>> scripsByExchange = new HashMap<>();
    public static Map<String, ArrayList<Scrip>> scripsBySymbol = new HashMap<>();
    public static Map<String, Quote> marketMap = new HashMap<>();
    /**
     * Kept in arrival order. SessionManager.addOrder adds to this map and to orderList together.
     */
    public static LinkedHashMap<String, DisplayMessage> orderMap = new LinkedHashMap<>();

    public static ArrayList<DisplayMessage> orderList = new ArrayList<>();
    public static TreeSet<String> scripNames = new TreeSet<>();
    public static TreeSet<String> contractNames = new TreeSet<>();
    public static TreeSet<String> scripKeys = new TreeSet<>();
    public static TreeSet<String> contractKeys = new TreeSet<>();

    /**
     * Reconfigures the shared instance on every call, so all callers get up to 4 fraction digits:
     * 12.345678 gives 12.3457 and 5.0 gives 5.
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
        accountId = "";
        accountName = "";
        exchangeCode = "";
        maxRetries = -10;
        loginId = "";
        sequenceNumber = 1;
        selectedScrip = "";
        marketName = "";
        scripName = "";
        symbolName = "";
        sectorName = "";
        contractName = "";
        contractType = "";
        exchangeName = "";

        lastMessage = "";

        // These become null, not "", after a reset, so readers must handle both.
        lastMarketDate = null;
        lastContractDate = null;

        lastLoginDate = null;

        scripMap.clear();
        contractMap.clear();
        scripsByExchange.clear();
        scripsBySymbol.clear();

        marketMap.clear();
        orderMap.clear();
        orderList.clear();
        scripNames.clear();
        accountList.clear();
        recentMessages.clear();
        scripList.clear();
        serializedStrings.clear();
        uniqueScrips.clear();
        HomeActivity.profileLoaded = false;

        isLoggedIn = false;
        isOnline = false;
        isConnected = false;
        isLocked = false;

        clientCode = "";
        branchCode = "";
        sessionToken = "";

        reconnectCount = 0;
    }

    /**
     * contains matches case-insensitively on "market : scrip", so a different Scrip object with
     * the same names counts as already present.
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
     * Joins the entries with a trailing ';', so [A, B] gives "A;B;". An empty list yields
     * "ABC:REG".
     */
    public static ArrayList<String> serializedStrings =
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
