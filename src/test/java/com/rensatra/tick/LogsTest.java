/*
 * Checks the Logs tab and its four log screens against the orders that placeOrders puts on the
 * test server. Ali's 20 orders leave 18 resting, the 17 INDOG buys and the ENGF sell, and two
 * trades, so every record count below follows from that seed. Log screens are built directly with
 * Robolectric. records waits for the first page and scrollPages pulls in more, both by reading the
 * txtRecordCount text. Rows are read with column and text, borrowed from the other test classes.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.text;
import static com.rensatra.tick.ScripWatchTest.column;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.Spinner;

import com.rensatra.taurus.R;
import com.rensatra.tick.Logs.ConsolidateOutstandingLogActivity;
import com.rensatra.tick.Logs.ConsolidateTradeLogActivity;
import com.rensatra.tick.Logs.LogsActivity;
import com.rensatra.tick.Logs.OutstandingLogActivity;
import com.rensatra.tick.Logs.TradeLogActivity;
import com.rensatra.tick.Order.CancelActivity;
import com.rensatra.tick.Util.AppState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogsTest {

    /** Ali's orders: 17 resting INDOG buys, one resting ENGF sell, two trades. */
    static AppDriver placeOrders() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        for (int i = 1; i <= 17; i++)
            order(app, i, "BUY", "INDOG", "104.00", "10");
        order(app, 18, "SEL", "ENGF", "300.00", "20");
        // The HUBP buy and the MCBK sell are the two orders that trade; the INDOG buys at 104.00
        // and the ENGF sell at 300.00 stay resting.
        order(app, 19, "BUY", "HUBP", "75.25", "100");
        order(app, 20, "SEL", "MCBK", "209.95", "50");
        return app;
    }

    static void order(AppDriver app, int number, String side, String scrip, String price, String volume) {
        // Every order goes to ACC001 with PIN 1234 under the current sessionId. The order number
        // given here is the one the logs and cancel screens show.
        app.send("order", "SESSION_ID", AppState.sessionId, "orderno", String.valueOf(number), "account", "ACC001", "buysell", side,
                "market", "REG", "order", "Limit", "volume", volume, "scrip", scrip, "price", price, "pin", "1234", "limitprice", "0", "exchange", "KSE");
    }

    static ListView records(Activity log) {
        ListView list = log.findViewById(R.id.listView);
        // The wait is for the "x of y Records." form. The empty form "0 Record." has no " of ", so
        // a log with no rows would time out here.
        waitFor("the records", () -> text(log, R.id.txtRecordCount).contains(" of "));
        return list;
    }

    /** Scrolls to the list's end until the record count matches. */
    static void scrollPages(Activity log, ListView list, String count) {
        waitFor(count, () -> {
            // The selection is set again on every poll because getCount grows as pages arrive. The
            // count is matched as a regex, so a caller can accept more than one total.
            list.setSelection(list.getCount() - 1);
            return text(log, R.id.txtRecordCount).matches(count);
        });
    }

    @Test
    public void logsTabOpensItsFourLogs() throws Exception {
        AppDriver app = new AppDriver();
        app.loginToTabs("ali", "ali12345");
        Activity logs = showTab("Logs");
        assertEquals(LogsActivity.class, logs.getClass());
        // Clears any intent started earlier, so each nextStarted below returns the one its click
        // started.
        nextStarted();
        int[] entries = {R.id.txtTradeLog, R.id.txtOutstandingLog, R.id.txtConsTradeLog, R.id.txtConsolidatedOutLog};
        Class<?>[] screens = {TradeLogActivity.class, OutstandingLogActivity.class, ConsolidateTradeLogActivity.class, ConsolidateOutstandingLogActivity.class};
        for (int i = 0; i < entries.length; i++) {
            click(logs, entries[i]);
            assertEquals(screens[i].getName(), nextStarted().getComponent().getClassName());
        }
    }

    @Test
    public void outstandingLogPagesFiltersAndCancels() throws Exception {
        AppDriver app = placeOrders();
        OutstandingLogActivity log = Robolectric.buildActivity(OutstandingLogActivity.class).setup().get();
        ListView list = records(log);
        // 18 resting orders: 17 buys and one sell.
        scrollPages(log, list, "18 of 18 Records.");
        // a type chosen before a reload keeps to the rows it matches as the pages come;
        // the reply to the first refresh comes after the second one and is dropped
        ((Spinner) log.findViewById(R.id.spinnerType)).setSelection(1);
        // Spinner index 1 keeps the buys, 17 of the 18.
        waitFor("the buys", () -> text(log, R.id.txtRecordCount).equals("17 of 18 Records."));
        log.onClickRefresh(null);
        log.onClickRefresh(null);
        // The regex accepts 17 or 18 while the reload runs, but the assertion after it requires
        // that the buy filter still applies.
        scrollPages(log, list, "1[78] of 18 Records.");
        assertEquals("17 of 18 Records.", text(log, R.id.txtRecordCount));
        ((Spinner) log.findViewById(R.id.spinnerType)).setSelection(2);
        // Index 2 keeps the sells, leaving ENGF alone.
        waitFor("the sell", () -> text(log, R.id.txtRecordCount).equals("1 of 18 Records."));
        assertEquals("ENGF", column(log, list, R.id.txtScrip));

        nextStarted();
        // Under the sell filter the first row is ENGF, order 18, so its Cancel button opens
        // CancelActivity for 18.
        list.getAdapter().getView(0, null, list).findViewById(R.id.btnCancel).performClick();
        Intent cancel = nextStarted();
        assertEquals(CancelActivity.class.getName(), cancel.getComponent().getClassName());
        assertEquals("18", cancel.getStringExtra("OrderNumber"));
        CancelActivity cancelScreen = Robolectric.buildActivity(CancelActivity.class, cancel).setup().get();
        assertEquals("18", text(cancelScreen, R.id.txtOrderNo));
        // A wrong PIN is refused first; the right one cancels the order, and a CXL message then
        // appears in AppState.orderMap.
        type(cancelScreen, R.id.txtPIN, "9999");
        cancelScreen.onCancelClick(null);
        waitForToast("Invalid PIN");
        type(cancelScreen, R.id.txtPIN, "1234");
        cancelScreen.onCancelClick(null);
        waitForToast("Order 18 has been cancelled.");
        waitFor("the CXL message", () -> OrderTest.messages().contains("CXL Order 18 cancelled"));

        // Order 19 traded in placeOrders, so a cancel built from its number alone is refused as
        // filled.
        Intent traded = new Intent().putExtra("OrderNumber", "19");
        CancelActivity again = Robolectric.buildActivity(CancelActivity.class, traded).setup().get();
        type(again, R.id.txtPIN, "1234");
        again.onCancelClick(null);
        waitForToast("Order 19 cannot be cancelled: it is filled.");

        ((Spinner) log.findViewById(R.id.spinnerType)).setSelection(0);
        // Back to all types after the cancel: 17 orders remain, none of them ENGF.
        log.onClickRefresh(null);
        scrollPages(log, list, "17 of 17 Records.");
        assertFalse(column(log, list, R.id.txtScrip).contains("ENGF"));
        // HUBP traded, so no outstanding order matches HUB; the shown count drops to 0 while the
        // total stays 17.
        type(log, R.id.autoCompleteScrip, "HUB");
        assertEquals("0 of 17 Records.", text(log, R.id.txtRecordCount));
    }

    @Test
    public void tradeLogListsTheAccountsTradesAndReloadsOnAccountChange() throws Exception {
        placeOrders();
        TradeLogActivity log = Robolectric.buildActivity(TradeLogActivity.class).setup().get();
        ListView list = records(log);
        // Only the two traded orders appear. The side without a fill shows 0.00, as MCBK's buy
        // average does.
        assertEquals("2 of 2 Records.", text(log, R.id.txtRecordCount));
        assertEquals("HUBP,MCBK", column(log, list, R.id.txtScrip));
        assertEquals("19,20", column(log, list, R.id.txtOrderNo));
        assertEquals("75.25,0.00", column(log, list, R.id.txtBuyAverage));
        assertEquals("0.00,209.95", column(log, list, R.id.txtSellAverage));
        ((Spinner) log.findViewById(R.id.spinnerAccount)).setSelection(1);
        // Index 1 is the second account, which has no trades, so the count takes the singular
        // empty form.
        waitFor("the other account", () -> text(log, R.id.txtRecordCount).equals("0 Record."));
    }

    @Test
    public void consolidatedLogsSumPerScripAndSide() throws Exception {
        placeOrders();
        ConsolidateTradeLogActivity trades = Robolectric.buildActivity(ConsolidateTradeLogActivity.class).setup().get();
        ListView tradeList = records(trades);
        assertEquals("HUBP,MCBK", column(trades, tradeList, R.id.txtScrip));
        assertEquals("100,50", column(trades, tradeList, R.id.txtTotalVolume));
        // Values carry thousands separators and are joined by commas: 100 × 75.25 = 7,525.00 and
        // 50 × 209.95 = 10,497.50.
        assertEquals("7,525.00,10,497.50", column(trades, tradeList, R.id.txtTotalValue));
        // The filter ignores case: mc matches MCBK.
        type(trades, R.id.autoCompleteScrip, "mc");
        assertEquals("1 of 2 Records.", text(trades, R.id.txtRecordCount));
        assertEquals("MCBK", column(trades, tradeList, R.id.txtScrip));

        ConsolidateOutstandingLogActivity open = Robolectric.buildActivity(ConsolidateOutstandingLogActivity.class).setup().get();
        ListView openList = records(open);
        assertEquals("INDOG,ENGF", column(open, openList, R.id.txtScrip));
        // Seventeen INDOG buys of 10 each sum to 170 at an average of 104.00; ENGF is the single
        // sell.
        assertEquals("170,20", column(open, openList, R.id.txtTotalVolume));
        assertEquals("104.00,300.00", column(open, openList, R.id.txtAverage));

        // the chosen type keeps to the rows it matches when they load again
        ((Spinner) open.findViewById(R.id.spinnerType)).setSelection(2);
        waitFor("the sells", () -> text(open, R.id.txtRecordCount).equals("1 of 2 Records."));
        open.onClickRefresh(null);
        // The wait only gets past the empty form; the assertions after it check that the sell
        // filter still applies.
        waitFor("the reloaded rows", () -> !text(open, R.id.txtRecordCount).equals("0 Record."));
        assertEquals("1 of 2 Records.", text(open, R.id.txtRecordCount));
        assertEquals("ENGF", column(open, openList, R.id.txtScrip));
        // an error reply closes the spinner
        AppState.sessionId = "ended";
        open.onClickRefresh(null);
        waitForDialog("You are disconnected from server. Please re-login the App !");
        assertFalse(spinnerShown());
    }
}
