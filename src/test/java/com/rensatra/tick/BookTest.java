/*
 * Drives the MBO and MBP tabs the way a user would. pick() chooses a scrip through the
 * autocomplete box, order() sends a limit order straight to the server through AppDriver, and
 * side() reads one column of the ten-row book back as a comma-joined string. Each test logs in,
 * picks a scrip and waits for the book to arrive. It then checks prices, volumes and totals,
 * places orders and waits for the shown book to follow them.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.text;
import static org.junit.Assert.*;

import android.app.Activity;
import android.widget.AutoCompleteTextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BookTest {

    /** Types the scrip and picks the suggestion, as a user does. */
    static void pick(Activity book, String key) {
        AutoCompleteTextView input = book.findViewById(R.id.autoCompleteScrip);
        // Only the first three characters go in, so the adapter has to filter its suggestions
        // before the full key is checked. A key shorter than three characters throws here.
        input.setText(key.substring(0, 3));
        idle(200);
        boolean suggested = false;
        for (int i = 0; i < input.getAdapter().getCount(); i++)
            suggested |= key.equals(input.getAdapter().getItem(i));
        assertTrue(key + " suggested", suggested);
        input.setText(key);
        // Calling the listener directly stands in for tapping the suggestion. The null views and
        // zero position are passed as they are.
        input.getOnItemClickListener().onItemClick(null, null, 0, 0);
    }

    /**
     * Reads the views named column0 to column9 and joins the non-empty ones with commas, so an
     * empty side gives "". Volumes keep their thousands commas, so "500,1,000" is two cells, 500
     * and 1,000. Splitting on commas only gives a whole value for a cell that has no comma of its
     * own.
     */
    static String side(Activity book, String column) {
        StringBuilder texts = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            String text = text(book, book.getResources().getIdentifier(column + i, "id", book.getPackageName()));
            if (text.length() > 0)
                texts.append(texts.length() > 0 ? "," : "").append(text);
        }
        return texts.toString();
    }

    static void order(AppDriver app, String session, String account, String pin, String side, String scrip, String price, String volume) {
        app.send("order", "SESSION_ID", session, "orderno", "5", "account", account, "buysell", side, "market", "REG", "order", "Limit",
                "volume", volume, "scrip", scrip, "price", price, "pin", pin, "limitprice", "0", "exchange", "KSE");
    }

    @Test
    public void mboShowsTheScripsOrdersAndFollowsTheBook() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity mbo = showTab("MBO");
        pick(mbo, "INDOG:REG");
        assertEquals("REG", text(mbo, R.id.txtMarket));
        assertEquals("Indus Oil and Gas", text(mbo, R.id.txtCompanyName));
        waitFor("the range and book", () -> text(mbo, R.id.txtUpperCap).equals("115.50") && side(mbo, "txtBP").startsWith("104.95"));
        assertEquals("94.50", text(mbo, R.id.txtLowerLock));
        assertEquals("104.95,104.90,104.85,104.80,104.75", side(mbo, "txtBP"));
        assertEquals("500,1,000,1,500,2,000,2,500", side(mbo, "txtBV"));
        assertEquals("105.05,105.10,105.15,105.20,105.25", side(mbo, "txtSP"));
        assertEquals("7,500", text(mbo, R.id.txtBuyTotalVolume));
        // The average is weighted by volume: 500×104.95 + 1,000×104.90 + 1,500×104.85 +
        // 2,000×104.80 + 2,500×104.75 = 786,125. Divided by the 7,500 total, that gives 104.8167,
        // shown as 104.82.
        assertEquals("104.82", text(mbo, R.id.txtBuyAveragePrice));
        assertTrue(text(mbo, R.id.txtLastUpdateTime).length() > 0);

        order(app, AppState.sessionId, "ACC001", "1234", "BUY", "INDOG", "105.00", "100");
        // A buy at 105.00 beats the old best bid of 104.95, so it becomes the new top row.
        waitFor("the new order", () -> side(mbo, "txtBP").startsWith("105.00,104.95"));
        // The first cell of this column matches the orderno 5 that order() sends.
        assertEquals("5", side(mbo, "txtBF").split(",")[0]);

        pick(mbo, "KOTP:REG");
        waitFor("the KOTP book", () -> side(mbo, "txtSP").startsWith("52.35"));
        // Picking another scrip must leave the earlier entry in the scrip map untouched.
        assertEquals("INDOG", AppState.scripMap.get("INDOG:REG").getSymbol());
        String sara = app.otherClient("sara", "sara1234");
        // The wait below expects this buy of 7,500 at 52.55 from a second session to take every
        // offer. That leaves the sell side empty and its average at 0.00.
        order(app, sara, "ACC003", "4321", "BUY", "KOTP", "52.55", "7500");
        waitFor("the empty sell side", () -> side(mbo, "txtSP").isEmpty() && text(mbo, R.id.txtSellAveragePrice).equals("0.00"));
        assertEquals("0", text(mbo, R.id.txtSellTotalVolume));
    }

    @Test
    public void mbpShowsThePriceLevels() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        order(app, AppState.sessionId, "ACC001", "1234", "BUY", "HUBP", "75.15", "300");
        Activity mbp = showTab("MBP");
        pick(mbp, "HUBP:REG");
        waitFor("the levels", () -> side(mbp, "txtBP").startsWith("75.15"));
        assertEquals("Hub Power Company", text(mbp, R.id.txtCompanyName));
        // The 300 just bought at 75.15 joins a level that already held one order of 500. The top
        // row therefore reads two orders and a volume of 800.
        assertEquals("2,1,1,1,1", side(mbp, "txtBF"));
        assertEquals("800,1,000,1,500,2,000,2,500", side(mbp, "txtBV"));
        assertEquals("75.25,75.30,75.35,75.40,75.45", side(mbp, "txtSP"));

        pick(mbp, "PETRO:REG");
        waitFor("the PETRO levels", () -> side(mbp, "txtBP").startsWith("88.45"));
        assertEquals("HUBP", AppState.scripMap.get("HUBP:REG").getSymbol());
    }
}
