/*
 * Handles each ping result and keeps the ping loop going. onResult logs transport errors and
 * answers ENDUP by retrying the login, prompting, or sending the user to the login screen. It
 * passes a logout result to the listener and otherwise parses order messages into
 * AppState.orderMap and orderList. After any branch it posts a new PingPongRunnable with the same
 * context, listener and handler while AppState.isConnected holds. reconnect shows a spinner and
 * starts Utilities.relogin with this object as callback, and onReLoginResult dismisses the spinner
 * and shows a toast.
 */
package com.rensatra.tick.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Login.LoginActivity;
import com.rensatra.tick.model.DisplayMessage;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SessionManager implements ResultCallback, LogoutListener, ReLoginListener
{
    /**
     * context is cast to Activity when the user is sent to the login screen, so it must be an
     * Activity; handler schedules the following ping.
     */
    public SessionManager(Context context, LogoutListener logoutListener, Handler handler)
    {
        this.context = context;
        this.listener = logoutListener;
        this.handler = handler;
    }

    private Context context;
    private LogoutListener listener;

    private Handler handler;

    private ProgressDialog progressDialog;
    private AlertDialog alertDialog;

    private Utilities sessionUtils = new Utilities();

    /**
     * Clearing the field after dismissing makes a second call do nothing.
     */
    private void dismissProgressDialog()
    {
        if(progressDialog != null)
        {
            if(progressDialog.isShowing())
            {
                progressDialog.dismiss();
            }
            progressDialog = null;
        }
    }

    /**
     * The first message seen for a key wins; a later one with the same key goes into neither
     * collection, which keeps the map and list in step.
     */
    private void addOrder(DisplayMessage displayOrder)
    {
        if(!AppState.orderMap.containsKey(displayOrder.getKey()))
        {
            AppState.orderMap.put(displayOrder.getKey(), displayOrder);
            AppState.orderList.add(displayOrder);
        }
    }

    /**
     * Shows a non-cancelable spinner, counts the attempt, then starts relogin. onReLoginResult
     * dismisses the spinner.
     */
    private void reconnect()
    {
        dismissProgressDialog();
        // Built on AppState.appContext, not on the context given to the constructor.
        progressDialog = new ProgressDialog(AppState.appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
        progressDialog.setMessage("Re-establishing the session...");
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.show();
        AppState.reconnectCount ++;
        sessionUtils.relogin(context, this, this);
    }

    /**
     * Maps known result codes to user text and otherwise shows the string as it is. The three
     * exact matches are tested before the broad contains("Exception"), so "IOException" keeps its
     * own text while "SocketException" gets the generic one.
     */
    private void showErrorToast(final String error)
    {
        String string = error;
        if(error.equalsIgnoreCase("NoInterNet"))
        {
            string = "Please check your internet connection!";
        }
        else if(error.equalsIgnoreCase("ClientProtocolException"))
        {
            string = "Some error occurred. Please try again later!";
        }
        else if(error.equalsIgnoreCase("IOException"))
        {
            string = "Server is not responding. Please try again later!";
        }
        else if(error.contains("Exception"))
        {
            string = "Some exception occurred. Please try again later!";
        }
        else if(error.equalsIgnoreCase("ENDUP"))
        {
            string = "You are disconnected from server!";
        }
        else if(error.equalsIgnoreCase("success"))
        {
            string = "Your session has been re-established successfully!";
        }
        else if(error.equalsIgnoreCase("result is empty"))
        {
            string = "No result from server!";
        }
        else if(error.equalsIgnoreCase("already logged in"))
        {
            string = "Your connection is already established!";
        }
        Toast.makeText(context, string, Toast.LENGTH_SHORT).show();
    }


    @Override
    public String onResult(String result)
    {
        String subject;
        Utilities.logDebug("PingPong Result:: " + result);

        // Transport failures are only logged, and the final isConnected check still schedules the
        // next ping. Only the exact text "Exception" lands in these branches; other strings
        // containing it fall through to message parsing.
        if (result.equalsIgnoreCase("NoInterNet"))
        {
            subject = "PingPongCallResultProcess NoInterNet";
            Utilities.logDebug(subject);
        }
        else if (result.equalsIgnoreCase("ClientProtocolException"))
        {
            subject = "PingPongCallResultProcess ClientProtocolException";
            Utilities.logDebug(subject);
        }
        else if (result.equalsIgnoreCase("IOException"))
        {
            subject = "PingPongCallResultProcess IOException";
            Utilities.logDebug(subject);
        }
        else if (result.equalsIgnoreCase("Exception"))
        {
            subject = "PingPongCallResultProcess Exception";
            Utilities.logDebug(subject);
        }
        else
        {
            if (result.contains("ENDUP"))
            {
                subject = "PingPongCallResultProcess ENDUP";
                Utilities.logDebug(subject);

                // The retry path runs only while today's date, formatted MM/dd/yyyy, equals
                // AppState.sessionDate; a session from another day goes straight to the login
                // screen.
                SimpleDateFormat dateFormat = new SimpleDateFormat("MM/dd/yyyy");
                Calendar calendar = Calendar.getInstance();
                String currentDate = dateFormat.format(calendar.getTime());
                if (AppState.sessionDate.equals(currentDate))
                {
                    // loggedOut suppresses all expiry handling, including the login redirect.
                    if (!AppState.loggedOut)
                    {
                        // reconnect raises reconnectCount, so this allows five automatic attempts,
                        // and the ENDUP after the fifth shows the prompt instead.
                        if (AppState.reconnectCount < 5)
                        {
                            reconnect();
                        }
                        else
                        {
                            // expiryPromptAllowed limits the prompt to one showing. It is cleared once the
                            // dialog shows and set again by either button.
                            if (AppState.expiryPromptAllowed && !AppState.reloginRequested)
                            {
                                AlertDialog.Builder builder;
                                builder = new AlertDialog.Builder(AppState.appContext, AlertDialog.THEME_DEVICE_DEFAULT_DARK);
                                builder.setMessage("")
                                        .setTitle("Message")
                                        .setIcon(R.drawable.message);

                                builder.setPositiveButton("Re-Login", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Setting reloginRequested keeps this prompt from reappearing
                                        // during the retry. The count reset allows another 5
                                        // attempts.
                                        AppState.expiryPromptAllowed = true;
                                        AppState.reloginRequested = true;
                                        AppState.reconnectCount = 0;
                                        dialog.dismiss();
                                        reconnect();
                                    }
                                });
                                builder.setNegativeButton("Logout", new DialogInterface.OnClickListener()
                                {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which)
                                    {
                                        // Like the other redirect, this sends the user to login
                                        // only if they have not already logged out.
                                        AppState.expiryPromptAllowed = true;
                                        dialog.dismiss();
                                        if (!AppState.loggedOut)
                                        {
                                            Intent intent = new Intent(context, LoginActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            context.startActivity(intent);
                                            ((Activity) context).finish();
                                        }
                                    }
                                });
                                builder.setCancelable(false);
                                alertDialog = builder.create();
                                alertDialog.setMessage("Your session has been expired!");
                                alertDialog.show();
                                AppState.expiryPromptAllowed = false;
                            }
                        }
                    }
                }
                else
                {
                    if (!AppState.loggedOut)
                    {
                        Intent intent = new Intent(context, LoginActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        ((Activity) context).finish();
                    }
                }
            }
            else if (result.equalsIgnoreCase("logout"))
            {
                listener.onLogout();
            }
            else
            {
                // One result may carry several messages joined by "<>". Each is handled on its
                // own, and a failure in one is logged without stopping the rest.
                String[] messages = result.split("<>");
                for (int i = 0; i < messages.length; i++)
                {
                    try
                    {
                        // A message equal, ignoring case, to the last one handled is skipped, so
                        // "A<>A" adds one order, and the same message arriving first in the next
                        // ping is not added again.
                        if (!AppState.lastMessage.equalsIgnoreCase(messages[i]))
                        {
                            if (messages[i].contains("PMEX_ORDER_EXE"))
                            {
                                if (messages[i].contains("|"))
                                {
                                    // Split keeps empty fields. Field 2 is the order number, and
                                    // the part of field 4 before its first "$" is the exchange, so
                                    // "a|b|123|c|X$9" gives order "123" and exchange "X". Without
                                    // a "$" the exchange stays "". Fewer than five fields throws,
                                    // the catch logs it, and lastMessage is left unchanged.
                                    String[] OrderStrings = messages[i].split("\\|", -1);
                                    String orderNumber = OrderStrings[2];
                                    String exchange = "";
                                    if(OrderStrings[4].contains("$"))
                                    {
                                        String[] object1 = OrderStrings[4].split("\\$",-1);
                                        // Only object1[0] is ever read, since the loop breaks on
                                        // its first pass.
                                        for (int i1 = 0; i1 < object1.length; i1++)
                                        {
                                            exchange = object1[0];
                                            break;
                                        }
                                    }
                                    DisplayMessage displayOrder = new DisplayMessage();
                                    displayOrder.setType("");
                                    displayOrder.setMessage(exchange);
                                    displayOrder.setDetail(orderNumber);
                                    addOrder(displayOrder);
                                }
                            }
                            else if (messages[i].contains("``"))
                            {
                                // The pattern matches two backticks, and the parts are trimmed
                                // into type, message and an optional detail, so "Fill `` Done ``
                                // 42" gives type "Fill", message "Done" and detail "42".
                                String[] message = messages[i].split("\\``", -1);
                                if (message.length >= 2)
                                {
                                    DisplayMessage displayOrder = new DisplayMessage();
                                    displayOrder.setType(message[0].trim());
                                    displayOrder.setMessage(message[1].trim());
                                    displayOrder.setDetail(message.length > 2 ? message[2].trim() : "");
                                    addOrder(displayOrder);
                                }
                            }
                            // Recorded for every message handled without an exception, whether or
                            // not it was recognised.
                            AppState.lastMessage = messages[i];
                        }
                    }
                    catch (Exception e)
                    {
                        Utilities.logException(e);
                    }
                }
            }
        }
        // Runs after every branch, including ENDUP and logout; once isConnected is false no new
        // ping is posted and the loop stops.
        if (AppState.isConnected)
        {
            handler.postDelayed(new PingPongRunnable(context, listener, handler), AppConfig.pingInterval);
        }

        return null;
    }

    /**
     * Does nothing; logout results from the ping go to the listener passed to the constructor.
     */
    @Override
    public void onLogout() {

    }

    /**
     * Dismisses the spinner that reconnect showed and passes the result through showErrorToast, so
     * "success" shows the re-established message; reconnectCount is not reset here.
     */
    @Override
    public void onReLoginResult(String result)
    {
        Utilities.logDebug("Re-Login Result: " + result);
        dismissProgressDialog();
        showErrorToast(result);
    }
}
