/*
 * Exercises the order screen: opening it from Home, the spinner items the server's switches allow,
 * the step and settings dialogs, input checks, submitting through the confirmation, and the
 * passcode screens. openOrder logs ali in, and orderFromHome turns a click on Home's first row
 * into the started intent that builds OrderActivity, then waits for the INDOG quote. trade walks
 * through Trade, the confirmation dialog and the toast carrying the server's answer. messages
 * flattens AppState.orderMap so order events can be searched, and the idle calls give posted
 * handlers time to run.
 */
package com.rensatra.tick;

import static com.rensatra.tick.AppDriver.*;
import static com.rensatra.tick.HomeTest.list;
import static com.rensatra.tick.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.rensatra.taurus.R;
import com.rensatra.tick.Order.OrderActivity;
import com.rensatra.tick.Order.ScripDialog;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.GetPassCodeActivity;
import com.rensatra.tick.Settings.GetPassCodeSecondaryPassword;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.model.DisplayMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OrderTest {

    /** Logs in and opens the order screen from Home's first row (INDOG on REG). */
    static OrderActivity openOrder(AppDriver app) {
        app.loginToTabs("ali", "ali12345");
        return orderFromHome();
    }

    static OrderActivity orderFromHome() {
        HomeActivity home = (HomeActivity) currentTab();
        waitFor("the watch list", () -> list(home).getChildCount() > 0);
        // Drops any earlier started intent, so the next nextStarted returns the one this row click
        // starts.
        nextStarted();
        home.onOrderClick(list(home).getChildAt(0).findViewById(R.id.homeScrip));
        OrderActivity order = Robolectric.buildActivity(OrderActivity.class, nextStarted()).setup().get();
        // The upper lock is waited for as well, so both parts of the quote are in before a test
        // reads them.
        waitFor("the quote", () -> text(order, R.id.txtLastTradePrice).equals("106.50") && text(order, R.id.txtUpperLock).equals("115.50"));
        return order;
    }

    /**
     * Joins the adapter's items with commas in adapter order, the order the tests expect.
     */
    static String items(Spinner spinner) {
        StringBuilder items = new StringBuilder();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++)
            items.append(i > 0 ? "," : "").append(spinner.getAdapter().getItem(i));
        return items.toString();
    }

    static void select(OrderActivity order, int spinner, String item) {
        Spinner view = order.findViewById(spinner);
        // Every item equal to the wanted one is selected, so with duplicates the last one wins;
        // with no match the selection is left unchanged.
        for (int i = 0; i < view.getAdapter().getCount(); i++)
            if (view.getAdapter().getItem(i).equals(item))
                view.setSelection(i);
        // The fixed idle lets the selection listener update the screen before the caller checks
        // it.
        idle(800);
    }

    /** Trade, confirmation, Submit, and the server's answer as a toast. */
    static void trade(OrderActivity order, String answer) {
        click(order, R.id.btnTrade);
        // The confirmation must be showing before Submit is tapped; the server's answer,
        // acceptance or refusal, arrives as a toast.
        waitForDialog("Do you want to submit this order?");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast(answer);
    }

    @Test
    public void orderScreenShowsTheScripQuoteRangeAndIndex() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        assertEquals("Indus Oil and Gas", text(order, R.id.txtScripName));
        assertEquals("104.95", text(order, R.id.txtBuy));
        assertEquals("105.05", text(order, R.id.txtSell));
        assertEquals("500", text(order, R.id.txtSellVolume));
        assertEquals("94.50", text(order, R.id.txtLowerLock));
        // The price starts at the last trade, written as 106.5 without the trailing zero.
        assertEquals("106.5", text(order, R.id.txtPriceInput));
        waitFor("the index panel", () -> text(order, R.id.indexValue).equals("41,139.25"));
        // The share of ALLSHR arrives after the first volume, which reads (0.00%) until then.
        waitFor("the share of ALLSHR", () -> !text(order, R.id.txtVolume).endsWith("(0.00%)"));
        assertEquals("12,000(39.86%)", text(order, R.id.txtVolume));
        assertEquals("Open", text(order, R.id.marketStatus));
    }

    @Test
    public void orderAndTradeTypesFollowTheSwitches() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        assertEquals("Limit,Stop Loss,Market,FOK,MIT", items(order.findViewById(R.id.spinnerMarket)));
        assertEquals("Buy,Sell,Short Sell,LB Buy,LB Sell", items(order.findViewById(R.id.spinnerTrade)));
        assertEquals("ACC001,ACC002", items(order.findViewById(R.id.spinnerAccount)));
        select(order, R.id.spinnerMarket, "Market");
        // Market hides both price rows; Stop Loss shows both again.
        assertEquals(View.GONE, order.findViewById(R.id.layout_price).getVisibility());
        assertEquals(View.GONE, order.findViewById(R.id.layout_limitPrice).getVisibility());
        select(order, R.id.spinnerMarket, "Stop Loss");
        assertEquals(View.VISIBLE, order.findViewById(R.id.layout_price).getVisibility());
        assertEquals(View.VISIBLE, order.findViewById(R.id.layout_limitPrice).getVisibility());
        // After a layout pass, the fourth child of each row's first group must have a width, so
        // the shown rows are really laid out.
        idle(200);
        for (int row : new int[]{R.id.layout_price, R.id.layout_limitPrice})
            assertTrue(((ViewGroup) ((ViewGroup) order.findViewById(row)).getChildAt(0)).getChildAt(3).getWidth() > 0);
        select(order, R.id.spinnerTrade, "Short Sell");
        // The trade button takes the chosen side, in capitals, as its label.
        assertEquals("SHORT SELL", text(order, R.id.btnTrade));

        AppDriver app = new AppDriver();
        // With these five switches off the extra types vanish: the market spinner keeps Limit,
        // Stop Loss and Market, and the trade spinner keeps Buy and Sell.
        for (String name : new String[]{"ShortSell", "LBBuy", "LBSell", "FOK", "MIT"})
            app.server.set(name, "No");
        OrderActivity plain = openOrder(app);
        assertEquals("Limit,Stop Loss,Market", items(plain.findViewById(R.id.spinnerMarket)));
        assertEquals("Buy,Sell", items(plain.findViewById(R.id.spinnerTrade)));
    }

    @Test
    public void stepsAndSettingsDialogsChangeTheFields() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        // The default price step is 0.01, so 106.50 + 0.01 = 106.51. The volume step is 1, so 100
        // + 1 = 101.
        order.onPricePlusClick(null);
        assertEquals("106.51", text(order, R.id.txtPriceInput));
        type(order, R.id.txtVolumeIncrementInput, "100");
        order.onVolumePlusClick(null);
        assertEquals("101", text(order, R.id.txtVolumeIncrementInput));

        order.onBtnVolumeSettingsClick(null);
        AlertDialog volume = dialogOf(order, "order_volume_setting");
        ((TextView) volume.findViewById(R.id.txtScripInput)).setText("300");
        ((TextView) volume.findViewById(R.id.txtVolumeIncrementInput)).setText("50");
        // The dialog's first field sets the volume to 300 and its second sets the step to 50, so
        // minus gives 300 - 50 = 250.
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals("300", text(order, R.id.txtVolumeIncrementInput));
        order.onVolumeMinusClick(null);
        assertEquals("250", text(order, R.id.txtVolumeIncrementInput));
        // an emptied field is not saved, and OK goes on
        order.onBtnVolumeSettingsClick(null);
        volume = dialogOf(order, "order_volume_setting");
        ((TextView) volume.findViewById(R.id.txtScripInput)).setText("");
        // OK with an emptied field still closes the dialog, and the volume is then typed back to
        // 250.
        volume.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        type(order, R.id.txtVolumeIncrementInput, "250");

        order.onBtnPriceSettings(null);
        AlertDialog price = dialogOf(order, "order_price_setting");
        ((TextView) price.findViewById(R.id.txtPriceInput)).setText("0.05");
        // The price step becomes 0.05 without changing the price, so plus gives 106.51 + 0.05 =
        // 106.56.
        price.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertEquals("106.51", text(order, R.id.txtPriceInput));
        order.onPricePlusClick(null);
        assertEquals("106.56", text(order, R.id.txtPriceInput));
        // the focused price takes no more than two decimals, pasted or typed
        EditText priceInput = order.findViewById(R.id.txtPriceInput);
        // The focus listener is called directly to put the field into its focused state, as a tap
        // would.
        priceInput.getOnFocusChangeListener().onFocusChange(priceInput, true);
        priceInput.getText().clear();
        priceInput.getText().append("106.555");
        // A third decimal makes the field refuse the whole text, leaving it empty rather than cut
        // to 106.55.
        assertEquals("", text(order, R.id.txtPriceInput));

        order.onTxtScripClick(null);
        idle(200);
        ScripDialog scripDialog = (ScripDialog) order.getFragmentManager().findFragmentByTag("order_scrip_setting");
        // Entering PETRO and pressing OK loads the PETRO quote in place of INDOG.
        scripDialog.scripInput.setText("PETRO");
        ((AlertDialog) scripDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the PETRO quote", () -> text(order, R.id.txtScripName).equals("Petro Resources") && text(order, R.id.txtLastTradePrice).equals("88.50"));

        // the dialog shown outlives the activity's recreation
        order.onBtnVolumeSettingsClick(null);
        dialogOf(order, "order_volume_setting");
        // The activity controller held by the shadow is read by reflection so the activity can be
        // recreated; the tagged dialog must then be found on the new instance.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(order), "controller");
        OrderActivity recreated = (OrderActivity) controller.recreate().get();
        dialogOf(recreated, "order_volume_setting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
    }

    @Test
    public void badInputGetsItsMessage() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        // Each case gives volume, price, PIN and the expected toast. All three fields are typed
        // every time, so one case's values never carry into the next. A price of 200 lies above
        // the upper lock of 115.50, hence the range message.
        String[][] cases = {{"", "106.5", "1234", "Please enter volume!"}, {"100", "", "1234", "Please enter price!"},
                {"100", "200", "1234", "Price must be in range!"}, {"100", "106.5", "", "Please enter PIN!"},
                {"100", "106.5", "12", "PIN must be of four digit!"}};
        for (String[] c : cases) {
            type(order, R.id.txtVolumeIncrementInput, c[0]);
            type(order, R.id.txtPriceInput, c[1]);
            type(order, R.id.txtPIN, c[2]);
            click(order, R.id.btnTrade);
            assertToast(c[3]);
        }
        // With no accounts, the new screen's account spinner is empty. No PIN is typed, yet the
        // account message comes, so the account check runs before the PIN check.
        AppState.accountList.clear();
        OrderActivity noAccount = Robolectric.buildActivity(OrderActivity.class, order.getIntent()).setup().get();
        type(noAccount, R.id.txtVolumeIncrementInput, "100");
        type(noAccount, R.id.txtPriceInput, "106.5");
        click(noAccount, R.id.btnTrade);
        assertToast("Please select account!");
    }

    @Test
    public void submittedOrderTradesAndItsEventsArrive() throws Exception {
        AppDriver app = new AppDriver();
        OrderActivity order = openOrder(app);
        type(order, R.id.txtVolumeIncrementInput, "700");
        type(order, R.id.txtPriceInput, "105.10");
        type(order, R.id.txtPIN, "1234");
        trade(order, "Order has been sent to Trade Server.");
        // The quote then shows the fill at 105.10, and order 1 gets its NOR and FIL messages.
        waitFor("the fill on the quote", () -> text(order, R.id.txtLastTradePrice).equals("105.10"));
        assertEquals("105.10", text(order, R.id.txtSell));
        waitFor("the order's messages", () -> messages().contains("NOR Order 1 accepted") && messages().contains("FIL Order 1 filled"));

        // A wrong PIN is refused by the server as order 2 with a REJ message; closing the market
        // then refuses the next order.
        type(order, R.id.txtPIN, "9999");
        trade(order, "Invalid PIN");
        waitFor("the rejection", () -> messages().contains("REJ Order 2 rejected: Invalid PIN"));
        app.server.set("MarketStatus", "Closed");
        type(order, R.id.txtPIN, "1234");
        trade(order, "Market is closed.");
    }

    static String messages() {
        StringBuilder text = new StringBuilder();
        // Iterates in the map's own order; callers only use contains, so that order does not
        // matter.
        for (DisplayMessage message : AppState.orderMap.values())
            text.append(message.getType()).append(" ").append(message.getMessage()).append("\n");
        return text.toString();
    }

    @Test
    public void unknownScripIsRefusedByTheServer() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        order.onTxtScripClick(null);
        idle(200);
        ScripDialog scripDialog = (ScripDialog) order.getFragmentManager().findFragmentByTag("order_scrip_setting");
        scripDialog.scripInput.setText("NOSUCH");
        ((AlertDialog) scripDialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // An unknown scrip shows Invalid Scrip as its name, and the server still refuses the
        // order.
        waitFor("the empty range", () -> text(order, R.id.txtScripName).equals("Invalid Scrip"));
        type(order, R.id.txtVolumeIncrementInput, "100");
        type(order, R.id.txtPriceInput, "10");
        type(order, R.id.txtPIN, "1234");
        trade(order, "Invalid scrip");
    }

    @Test
    public void secondaryPasswordComesBeforeTheConfirmation() throws Exception {
        AppDriver app = new AppDriver();
        app.server.set("SecondaryPassword", "Yes");
        // Login passes through the secondary dialog with secret123, the same password the order
        // screen asks for later.
        app.loginWithSecondaryPassword("ali", "ali12345", "secret123");
        OrderActivity order = orderFromHome();
        type(order, R.id.txtVolumeIncrementInput, "100");
        type(order, R.id.txtPIN, "1234");
        click(order, R.id.btnTrade);
        idle(200);
        // The secondary password dialog comes first, and the confirmation only shows once it is
        // accepted.
        AlertDialog secondary = dialogOf(order, "order_secondary_password");
        ((TextView) secondary.findViewById(R.id.txtPasswordInput)).setText("secret123");
        secondary.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForDialog("Do you want to submit this order?");
        tapDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitForToast("Order has been sent to Trade Server.");
        // After the order is sent, OK on the volume dialog brings up no dialog, so no order is
        // left pending.
        order.onBtnVolumeSettingsClick(null);
        dialogOf(order, "order_volume_setting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertNull(shownDialogText());

        // Exit drops the order: the next dialog's OK asks for no confirmation
        type(order, R.id.txtVolumeIncrementInput, "100");
        type(order, R.id.txtPIN, "1234");
        click(order, R.id.btnTrade);
        idle(200);
        dialogOf(order, "order_secondary_password").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        order.onBtnPriceSettings(null);
        dialogOf(order, "order_price_setting").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(200);
        assertNull(shownDialogText());
    }

    @Test
    public void forgotPinAndPasswordOpenThePassCodeScreensAndComeBack() throws Exception {
        OrderActivity order = openOrder(new AppDriver());
        order.onBtnForgotPINClick(null);
        Intent pin = nextStarted();
        assertEquals(GetPassCodeActivity.class.getName(), pin.getComponent().getClassName());
        // The forgot-PIN intent carries the id OrderWindow, and Back on the passcode screen
        // reopens the order screen for the same scrip and market.
        assertEquals("OrderWindow", pin.getStringExtra("id"));
        GetPassCodeActivity passCode = Robolectric.buildActivity(GetPassCodeActivity.class, pin).setup().get();
        click(passCode, R.id.getPassCodeBack);
        Intent back = nextStarted();
        assertEquals(OrderActivity.class.getName(), back.getComponent().getClassName());
        assertEquals("INDOG", back.getStringExtra("Scrip"));
        assertEquals("REG", back.getStringExtra("Market"));

        order.onBtnForgotPasswrodClick(null);
        Intent password = nextStarted();
        assertEquals(GetPassCodeSecondaryPassword.class.getName(), password.getComponent().getClassName());
        // The secondary-password passcode screen also returns to INDOG when Back is pressed.
        GetPassCodeSecondaryPassword secondary = Robolectric.buildActivity(GetPassCodeSecondaryPassword.class, password).setup().get();
        click(secondary, R.id.getPassCodeBack);
        assertEquals("INDOG", nextStarted().getStringExtra("Scrip"));
    }
}
