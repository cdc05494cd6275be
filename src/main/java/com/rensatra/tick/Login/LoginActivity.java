/*
 * Drives the login screen through a fixed chain of server round trips. On creation it picks the
 * settings endpoint, fetches app settings, and only then enables the login button. A login click
 * sends the credentials, and the parsed status either shows a message or starts loading accounts,
 * then scrips, then contracts, before opening the main tab. Each network step goes through
 * ServerRequestTask with a ResultCallback that screens sentinel error strings and hands good
 * replies to an AsyncTask for parsing. All stages share one progressDialog field, which each stage
 * replaces or reuses, and they write into static AppState and AppConfig fields that later steps
 * read.
 */
package com.rensatra.tick.Login;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.MainTabActivity;
import com.rensatra.tick.Component.NxGEditText;
import com.rensatra.tick.Component.ServerRequestTask;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.Contract;
import com.rensatra.tick.model.Scrip;
import com.rensatra.tick.Profile.HomeActivity;
import com.rensatra.tick.Settings.ChangePIN;
import com.rensatra.tick.Settings.ChangePassword;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.DialogListener;
import com.rensatra.tick.Util.ResultCallback;
import com.rensatra.tick.Util.Utilities;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements DialogListener so the secondary password dialog, shown after accounts load, can
 * report back: a positive answer continues to scrip loading, a negative one disables login.
 */
public class LoginActivity extends Activity implements DialogListener
{
    /**
     * Built once in onCreate and reused throughout. messageDialog shows plain messages and
     * updateDialog sends the user to the store listing. The two change dialogs open the password
     * or PIN screen and finish this activity.
     */
    private AlertDialog messageDialog, updateDialog, changePasswordDialog, changePinDialog;
    private NxGEditText userNameField, passwordField;
    private Button loginButton, registerButton, forgotPasswordButton;
    private ImageView loginImage;
    /**
     * Single spinner shared by every stage. dismissProgress sets it to null, so any step that
     * calls isShowing on it without a null check relies on an earlier step having created a fresh
     * one, as checkSettings, onLoginClick and LoginValidationTask do.
     */
    private ProgressDialog progressDialog;
    /**
     * packageName feeds the store link opened by updateDialog; serverVersion is filled from the
     * login reply.
     */
    private String packageName, serverVersion;
    private TableRow forgotRow;
    /**
     * Only switches on the detection policies at the top of onCreate; the thread policy is
     * replaced right after that on API levels above 9.
     */
    boolean strictModeEnabled = false; // If you want to enable strict mode than set it true

    /**
     * Maps a sentinel or status string to a user message and shows it in messageDialog, after
     * taking the spinner down. Checks run in order, so exact names are tried before the substring
     * test for Exception. For example, IOException gets the server-not-responding text, while a
     * bare Exception or any string containing it, such as JSONException, gets the generic text.
     * Matching ignores case.
     */
    private void showLoginError( String error )
    {
        String message = "";
        // This also nulls progressDialog, so the next stage must build a new spinner before using
        // it.
        dismissProgress();

        // Hiding the dialog first lets it be shown again with the new text.
        if( messageDialog != null )
        {
            messageDialog.dismiss();
        }

        if( error.equalsIgnoreCase( "NoInterNet" ) )
        {
            message = "You are not connected to Internet. Please try again later !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "ClientProtocolException" ) )
        {
            message = "Some error occurred. Please try again later !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "IOException" ) )
        {
            message = "Server is not responding. Please try again later !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.contains( "Exception" ) )
        {
            // Must stay below the exact matches above, or ClientProtocolException and IOException
            // would fall into this generic branch. ENDUP does not contain Exception, so it still
            // reaches its own branch below.
            message = "Some exception occurred. Please try again later !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "ENDUP" ) )
        {
            message = "You are disconnected from server. Please re-login the App !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "success" ) )
        {
            message = "Your session has been established successfully !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "result is empty" ) )
        {
            message = "No result from server, Please try again later !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else if( error.equalsIgnoreCase( "already logged in" ) )
        {
            message = "Your connection is already established !";
            messageDialog.setMessage( message );
            messageDialog.show();
        }
        else
        {
            // Strings matching nothing are displayed verbatim, so a caller may pass ready-made
            // message text.
            messageDialog.setMessage( error );
            messageDialog.show();
        }
    }

    /**
     * Greys out login. It is called in onCreate until settings arrive and again when the secondary
     * password dialog is declined. Only AppSettingsTask enables the button again.
     */
    private void disableLoginButton()
    {
        loginButton.setEnabled( false );
        loginButton.setTextColor( getResources().getColor( R.color.black ) );
        loginButton.setBackgroundResource( R.drawable.button_grey_bg );
    }

    /**
     * First network step. It replaces any spinner with a non-cancelable one and requests the
     * settings servlet on AppConfig.settingsUrl, which onCreate chose. The reply goes to
     * CheckSettingsCallback. If building the request fails, the failure is only logged, and the
     * spinner stays up with login disabled.
     */
    private void checkSettings()
    {
        try
        {
            dismissProgress();

            progressDialog = new ProgressDialog( LoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
            progressDialog.setCancelable( false );
            progressDialog.setMessage( "Connecting to Server..." );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.show();

            // The app version and OS type travel in the query string; the build status in the
            // reply decides whether an update prompt replaces login.
            String versionCode = URLEncoder.encode( String.valueOf( 4 ), "UTF-8" );
            String osType = URLEncoder.encode( "android", "UTF-8" );
            String action = "CheckSettingsServlet?AppVersion=" + versionCode + "&OSType=" + osType;
            String requestUrl = AppConfig.settingsUrl + action;

            // ServerRequestTask runs the request as an AsyncTask and passes the reply text to the
            // callback. It may instead pass one of the sentinel strings the callbacks check, such
            // as NoInterNet or ENDUP.
            new ServerRequestTask( getApplicationContext(), new CheckSettingsCallback() ).execute( requestUrl );
        }
        catch( Exception e )
        {
            Utilities.logException( e );
        }
    }

    /**
     * Last step of the chain. Finishing this activity keeps Back in the main tab from returning to
     * the login screen.
     */
    private void openMainTab()
    {
        Intent mainTab = new Intent( LoginActivity.this, MainTabActivity.class );
        startActivity( mainTab );
        LoginActivity.this.finish();
    }

    /**
     * Third data step. It asks the server for scrips, sending the scrip load time stored in the
     * database with IsReLoad=false. ScripCallback hands the reply to ScripLoadTask, whose
     * onPostExecute moves on to loadContract. progressDialog must be non-null here; both callers
     * reach this with the spinner LoginValidationTask created.
     */
    private void loadScrip()
    {
        String FORMAT = "dd/MM/yyyy";
        Calendar cal = Calendar.getInstance();
        Date d = cal.getTime();
        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);

        // Hide and re-show so the new message and style apply to the same dialog instance.
        if( progressDialog.isShowing() )
        {
            progressDialog.dismiss();
        }

        progressDialog.setMessage( "Loading Scrip..." );
        progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
        progressDialog.show();
        boolean isReLoad = false;
        d = cal.getTime();
        String currentDateTime = formatter.format(d);

        DatabaseHelper dbHelper = new DatabaseHelper( getApplicationContext() );

        String dbLoadTime = dbHelper.getLoadDate("scrip");

        // An empty stored value triggers a reset of the load dates, and the value is read again so
        // the request carries whatever the reset stored.
        if (dbLoadTime.isEmpty()) {
            dbHelper.resetLoadDates();
            dbLoadTime = dbHelper.getLoadDate("scrip");
        }

        try
        {
            String scripLoadDateTime = URLEncoder.encode( dbLoadTime, "UTF-8" );
            // The stored value is URL-encoded because the format ScripLoadTask writes contains a
            // space and colons.
            String requestUrl = AppConfig.serverUrl + "ScripServlet?ScripLoadDateTime=" + scripLoadDateTime + "&IsReLoad=" + isReLoad;

            // THREAD_POOL_EXECUTOR lets this request run alongside other AsyncTasks instead of
            // queuing behind them on the default serial executor.
            new ServerRequestTask( getApplicationContext(), new ScripCallback() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestUrl );
        }
        catch( Exception e )
        {
            Utilities.logException( e );
        }
    }

    /**
     * Shown instead of loadScrip when settings require a secondary password. It is not cancelable,
     * so the user must answer, and the answer returns through onDialogPositiveClick or
     * onDialogNegativeClick.
     */
    private void showSecondaryPasswordDialog()
    {
        SecondaryPasswordDialog secondaryPasswordDialog = new SecondaryPasswordDialog( LoginActivity.this );
        secondaryPasswordDialog.setCancelable(false);
        secondaryPasswordDialog.show( getFragmentManager(), "secondary_password_ot" );
    }

    /**
     * Fourth step. When AppConfig.allowPmex is false, it goes straight to openMainTab. Otherwise
     * it fetches contracts when the stored contract load date differs from today's dd/MM/yyyy
     * string, is empty, or the database holds no contracts; ContractLoadTask then opens the main
     * tab. If the stored date is today's and contracts exist, it loads them from the database and
     * opens the main tab here.
     */
    private void loadContract()
    {
        DatabaseHelper dbHelper;

        if( progressDialog.isShowing() )
        {
            progressDialog.dismiss();
        }

        if(AppConfig.allowPmex)
        {
            progressDialog.setMessage("Loading Contract...");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.show();

            String FORMAT = "dd/MM/yyyy";
            Calendar cal = Calendar.getInstance();
            Date d = cal.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
            d = cal.getTime();
            // This is the same pattern ContractLoadTask uses when it saves the date. A load saved
            // earlier today compares equal and skips the fetch if contracts exist; a load saved on
            // any earlier day differs and forces a fetch.
            String currentDateTime = formatter.format(d);

            dbHelper = new DatabaseHelper(getApplicationContext());

            String dbLoadTime = dbHelper.getLoadDate("contract");

            // The reset does not change the local dbLoadTime, but the empty check in the condition
            // below still forces a fetch.
            if (dbLoadTime.isEmpty()) {
                dbHelper.resetLoadDates();
            }

            if (!dbLoadTime.equals(currentDateTime) || dbLoadTime.isEmpty() || dbHelper.countContracts() <= 0) {
                String requestUrl = AppConfig.serverUrl + "PMEXContract";

                // The main tab is opened once the contracts have been loaded
                new ServerRequestTask( getApplicationContext(), new ContractCallback() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, requestUrl );
                // Returning here leaves the spinner up. ContractLoadTask later dismisses it and
                // opens the main tab; on a sentinel error, ContractCallback only hides the dialogs
                // and the main tab is not opened.
                return;
            }
            else {
                // Uses the contracts already saved in the database instead of the network.
                dbHelper.loadContracts();

                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
        }

        // Reached when allowPmex is false or when the contracts came from the database.
        openMainTab();
    }

    /**
     * Hides the spinner and drops the reference. Unlike dismissDialogs, it leaves progressDialog
     * null, so code that uses the field afterwards must first create a new one.
     */
    private void dismissProgress()
    {
        if( progressDialog != null )
        {
            if( progressDialog.isShowing() == true )
            {
                progressDialog.dismiss();
            }

            progressDialog = null;
        }
    }

    /**
     * Shows the message in place of the progress spinner, on the UI thread.
     */
    private void showMessageOnUiThread( final String message )
    {
        runOnUiThread( new Runnable()
        {
            @Override
            public void run()
            {
                dismissProgress();
                messageDialog.setMessage( message );
                messageDialog.show();
            }
        } );
    }

    /**
     * Hides the spinner and any message but keeps the progressDialog reference, so later isShowing
     * calls still work. The data callbacks use it when a request fails, which ends the chain
     * without showing a message.
     */
    private void dismissDialogs()
    {
        if( progressDialog != null && progressDialog.isShowing() == true )
        {
            progressDialog.dismiss();
        }
        if( messageDialog != null && messageDialog.isShowing() == true )
        {
            messageDialog.dismiss();
        }
    }

    /**
     * Turns AppState.loginStatus, set by LoginValidationTask, into the next action. It must run on
     * the UI thread, which LoginValidationTask ensures with runOnUiThread. Status 0 starts account
     * loading. Statuses -1, 1, 2, 5, 6, 7 and 8 show fixed messages. Statuses 3, 4, 10, 11 and 12
     * show changePasswordDialog, and 9 shows changePinDialog; the OK button of either leaves for
     * the change screen. Status 99 shows the server's customMessage.
     */
    public void handleLoginStatus()
    {
        String message;

        switch( AppState.loginStatus )
        {
            case -1:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                message = "Unable to authenticate. Please try again later!";
                messageDialog.setMessage( message );
                messageDialog.show();

                break;
            case 0:
                // The timestamp is refreshed only in the cases that go on to another screen or
                // step: 0, 3, 4, 9, 10, 11 and 12.
                Utilities.updateTimestamp();
                try
                {
                    if( progressDialog.isShowing() == true )
                    {
                        progressDialog.dismiss();
                    }

                    // The spinner reused here was created by LoginValidationTask.onPreExecute, so
                    // it is non-null.
                    progressDialog.setMessage( "Loading accounts..." );
                    progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
                    progressDialog.show();
                    // userId and sessionId come from the login reply parsed in
                    // LoginValidationTask, so this case depends on that parse having succeeded.
                    String userid = URLEncoder.encode( AppState.userId, "UTF-8" );
                    String sessionId = URLEncoder.encode( AppState.sessionId, "UTF-8" );
                    String fromActivity = URLEncoder.encode( "LoginActivityAccountCall", "UTF-8" );
                    String accountPath = AppConfig.serverUrl + "GetAccount?FromActivity=" + fromActivity + "&userid=" + userid + "&SESSION_ID=" + sessionId + "&account=android";

                    // AccountCallback hands the JSON reply to AccountLoadTask, whose onPostExecute
                    // continues to the secondary password dialog or to loadScrip.
                    new ServerRequestTask( getApplicationContext(), new AccountCallback() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, accountPath );
                }
                catch( Exception ex )
                {
                    // Any failure building or starting the account request ends the chain here
                    // with an error message instead of loading accounts.
                    Utilities.logException( ex );
                    if( progressDialog.isShowing() == true )
                    {
                        progressDialog.dismiss();
                    }
                    if( messageDialog.isShowing() == true )
                    {
                        messageDialog.dismiss();
                    }
                    messageDialog.setMessage( "Error in loading accounts!" );
                    messageDialog.show();
                }
                break;
            case 1:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                message = "Your account has been locked. Please contact administrator!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 2:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                message = "Your account has been inactive. Please contact administrator!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 3:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                changePasswordDialog.setMessage( "Your password has been expired. Please change your password!" );
                changePasswordDialog.show();
                break;
            case 4:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                changePasswordDialog.setMessage( "Please change your password!" );
                changePasswordDialog.show();
                break;
            case 5:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                message = "Your account has been suspended. Please contact administrator!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 6:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                message = "Invalid login credentials!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 7:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }

                message = "Server is offline. Please try again later!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 8:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }

                message = "Either your previous session is not expired yet (re-try after few seconds) or you are already logged in!";
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            case 9:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                changePinDialog.setMessage( "Please change your PIN!" );
                changePinDialog.show();
                break;
            case 10:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                // Statuses 10 and 12 mention the PIN too, but their dialog opens only
                // ChangePassword.
                changePasswordDialog.setMessage( "Please change your password and PIN!" );
                changePasswordDialog.show();
                break;
            case 11:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                changePasswordDialog.setMessage( "Please change your password!" );
                changePasswordDialog.show();
                break;
            case 12:
                Utilities.updateTimestamp();
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }
                changePasswordDialog.setMessage( "Please change your password and PIN!" );
                changePasswordDialog.show();
                break;
            // Status 99 lets the server supply the text, taken from the customMessage field of the
            // login reply.
            case 99:
                if( progressDialog.isShowing() == true )
                {
                    progressDialog.dismiss();
                }

                message = AppState.customMessage;
                messageDialog.setMessage( message );
                messageDialog.show();
                break;
            // Unlisted statuses change nothing on screen, so the spinner from LoginValidationTask
            // stays showing.
            default:
                break;
        }
    }

    /**
     * Declining the secondary password stops the chain and greys out login. Nothing on this screen
     * enables the button again for the rest of this activity's life, because the settings request
     * only starts from onCreate.
     */
    @Override
    public void onDialogNegativeClick(DialogFragment dialog)
    {
        disableLoginButton();
    }

    /**
     * Accepting continues exactly where AccountLoadTask would have gone if no dialog were
     * required.
     */
    @Override
    public void onDialogPositiveClick(DialogFragment dialog)
    {
        loadScrip();
    }

    /**
     * Screens the settings reply: the five sentinel strings go to showLoginError, and anything
     * else is parsed by AppSettingsTask. The returned value is always null.
     */
    private class CheckSettingsCallback implements ResultCallback
    {
        @Override
        public String onResult(String result)
        {
            System.out.println( "Debug : " + result );

            if( result.equalsIgnoreCase( "NoInterNet" ) ||
                    result.equalsIgnoreCase( "ClientProtocolException" ) ||
                    result.equalsIgnoreCase( "IOException" ) ||
                    result.equalsIgnoreCase( "Exception" ) ||
                    result.equalsIgnoreCase( "ENDUP" ) )
            {
                showLoginError( result );
            }
            else
            {
                AppSettingsTask task = new AppSettingsTask();
                task.execute( result );
            }

            return null;
        }
    }

    /**
     * On any sentinel error, the chain stops with all dialogs hidden and no message shown; the two
     * error branches differ only in returning early. A good reply goes to AccountLoadTask.
     */
    private class AccountCallback implements ResultCallback
    {
        @Override
        public String onResult(String result)
        {
            if( result.equalsIgnoreCase( "NoInterNet" ) || result.equalsIgnoreCase( "ClientProtocolException" ) ||
                    result.equalsIgnoreCase( "Exception" ))
            {
                dismissDialogs();
            }
            else if( result.equalsIgnoreCase( "IOException" ) || result.equalsIgnoreCase( "ENDUP" ))
            {
                dismissDialogs();
                return null;
            }
            else
            {
                AccountLoadTask task = new AccountLoadTask();
                task.execute( result );
            }

            return null;
        }
    }

    /**
     * Same screening as AccountCallback. On an error the main tab is never opened, and the user
     * stays on the login screen with the spinner gone.
     */
    private class ContractCallback implements ResultCallback
    {
        @Override
        public String onResult(String result)
        {
            if ( result.equalsIgnoreCase("NoInterNet") ||
                    result.equalsIgnoreCase("ClientProtocolException") ||
                    result.equalsIgnoreCase("Exception"))
            {
                dismissDialogs();
            }
            else if( result.equalsIgnoreCase( "IOException" ) || result.equalsIgnoreCase( "ENDUP" ))
            {
                dismissDialogs();
                return null;
            }
            else
            {
                ContractLoadTask task = new ContractLoadTask();
                task.execute( result );
            }

            return null;
        }
    }

    /**
     * Same screening again. On an error loadContract is never called, so the chain stops before
     * contracts and the main tab.
     */
    private class ScripCallback implements ResultCallback
    {
        @Override
        public String onResult(String result)
        {
            System.out.println(result+"+++++++++++++++++++++++");
            if( result.equalsIgnoreCase( "NoInterNet" ) ||
                    result.equalsIgnoreCase( "ClientProtocolException" ) ||
                    result.equalsIgnoreCase( "Exception" ))
            {
                dismissDialogs();
            }
            else if( result.equalsIgnoreCase( "IOException" ) || result.equalsIgnoreCase( "ENDUP" ))
            {
                dismissDialogs();
                return null;
            }
            else
            {
                ScripLoadTask task = new ScripLoadTask();
                task.execute( result );
            }

            return null;
        }
    }

    /**
     * Screens the login reply: sentinels go to showLoginError for their friendly texts, and
     * anything else is parsed by LoginValidationTask.
     */
    private class LoginCallback implements ResultCallback
    {
        @Override
        public String onResult(String result)
        {
            if( result.equalsIgnoreCase( "NoInterNet" ) ||
                    result.equalsIgnoreCase( "ClientProtocolException" ) ||
                    result.equalsIgnoreCase( "IOException" ) ||
                    result.equalsIgnoreCase( "Exception" ) ||
                    result.equalsIgnoreCase( "ENDUP" ))
            {
                showLoginError( result );
            }
            else
            {
                LoginValidationTask task = new LoginValidationTask();
                task.execute( result );
            }

            return null;
        }
    }

    /**
     * Parses the contract reply, rewrites the contracts table and the AppState contract lists, and
     * stamps today's date. All parsing is skipped when AppState.contractList already holds
     * contracts, yet onPostExecute still opens the main tab.
     */
    private class ContractLoadTask extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            // Names the pooled worker thread for logs; the name stays on that thread after the
            // task ends.
            Thread.currentThread().setName( "Contract Loading" );
            String FORMAT = "dd/MM/yyyy";
            Calendar cal = Calendar.getInstance();
            Date d = cal.getTime();
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);

            try
            {
                if (AppState.contractList.isEmpty() == true) {

                    String result = params[0];
                    DatabaseHelper dbHelper = new DatabaseHelper(getApplicationContext());

                    AppState.contractList.clear();
                    AppState.contractNames.clear();
                    AppState.contractKeys.clear();

                    // The table is cleared before parsing, so a reply without a pipe leaves it
                    // empty and undated. The next loadContract then fetches again because
                    // countContracts is zero.
                    dbHelper.clearContracts();

                    if (result.contains("|")) {
                        // Records are separated by pipes, and each holds six semicolon-separated
                        // fields: symbol, id, name, expiry, minimum lot and market lot. The -1
                        // limit keeps trailing empty pieces, which the semicolon test then skips.
                        // For example, A;1;N;E;1;1| splits into two pieces, and only the first
                        // becomes a contract.
                        String[] contracts = result.split("\\|", -1);

                        for (int i = 0; i < contracts.length; i++) {
                            // A record that has semicolons but fewer than six fields throws on the
                            // missing index, and the catch logs it. Contracts inserted before it
                            // stay, and the load date is not set.
                            if (contracts[i].contains(";")) {
                                String[] contract = contracts[i].split("\\;", -1);

                                Contract oContract = new Contract();

                                String symbol = contract[0];
                                String contractId = contract[1];
                                String contractName = contract[2];
                                String expiryDate = contract[3];
                                String minLot = contract[4];
                                String marketLot = contract[5];
                                // The symbol is stored as the contract name and the third field as
                                // the exchange. contractKeys uses that name with :FUT appended, so
                                // symbol A gives key A:FUT.
                                oContract.setContractName(symbol);
                                oContract.setContractId(contractId);
                                oContract.setExchange(contractName);
                                oContract.setExpiryDate(expiryDate);
                                oContract.setMinLot(minLot);
                                oContract.setMarketLot(marketLot);

                                dbHelper.insertContract(symbol, contractId, contractName, expiryDate, minLot, marketLot);

                                AppState.contractNames.add(oContract.getContractName());
                                AppState.contractKeys.add(oContract.getContractName() + ":" + "FUT");
                                AppState.contractList.add(oContract);
                            }
                        }

                        d = cal.getTime();
                        String currentDateTime = formatter.format(d);

                        // Written in dd/MM/yyyy so the same-day comparison in loadContract
                        // matches.
                        dbHelper.setContractLoadDate(currentDateTime);
                    }
                }
            }
            catch( Exception e )
            {
                Utilities.logException( e );
            }
            return null;
        }

        /**
         * Runs on the UI thread and always opens the main tab, even when parsing failed or was
         * skipped.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if( progressDialog.isShowing() == true )
            {
                progressDialog.dismiss();
            }

            openMainTab();
        }
    }

    /**
     * Parses the scrip reply into the database and AppState, then always continues to
     * loadContract. It does nothing if AppState.scripList is already filled. A reply containing
     * ENDUP anywhere skips loading, and an empty reply falls back to the database. Otherwise the
     * reply must be a JSON array of objects with market, symbol, symbolName and sectorName.
     */
    private class ScripLoadTask extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {
            Thread.currentThread().setName( "Scrip Loading" );

            try
            {
                if( AppState.scripList.isEmpty() == true )
                {
                    String result = params[0];
                    String message;
                    if( result.equalsIgnoreCase( "NoInterNet" ) )
                    {
                        message = "Request time out. Please check your internet connection and try again later!";
                        messageDialog.setMessage( message );
                        messageDialog.show();
                    }
                    else if( result.equalsIgnoreCase( "ClientProtocolException" ) )
                    {
                        message = "There is an error, Please contact to support.";
                        messageDialog.setMessage( message );
                        messageDialog.show();
                    }
                    else if( result.equalsIgnoreCase( "IOException" ) )
                    {
                        message = "There is an error. Please contact to support.";
                        messageDialog.setMessage( message );
                        messageDialog.show();
                    }
                    else if( result.equalsIgnoreCase( "Exception" ) )
                    {
                        message = "There is an error! Please contact to support.";
                        messageDialog.setMessage( message );
                        messageDialog.show();
                    }
                    else if( result.contains( "ENDUP" ) )
                    {
                        // Session ended; nothing to load
                    }
                    else if( result.equalsIgnoreCase( "" ) )
                    {
                        // An empty reply rewrites nothing and calls DatabaseHelper.loadScrips
                        // instead.
                        DatabaseHelper dbHelper = new DatabaseHelper( getApplicationContext() );
                        dbHelper.loadScrips();
                    }
                    else
                    {
                        // A malformed array throws before anything is cleared. A bad element later
                        // in the array throws after the clears, leaving only the scrips parsed
                        // before it and no new load time.
                        JSONArray scrips = new JSONArray( result );
                        DatabaseHelper dbHelper = new DatabaseHelper( getApplicationContext() );
                        AppState.scripNames.clear();
                        AppState.scripKeys.clear();
                        AppState.scripList.clear();
                        AppState.scripMap.clear();

                        dbHelper.clearScrips();

                        for( int i = 0; i < scrips.length(); i++ )
                        {
                            JSONObject scrip = scrips.getJSONObject( i );
                            String exchange = scrip.getString( "market" );
                            String symbol = scrip.getString( "symbol" );
                            String symbolName = scrip.getString( "symbolName" );
                            String sectorName = scrip.getString( "sectorName" );
                            Scrip oScrip;
                            ArrayList<Scrip> tempScripList;

                            // Entries whose market is ODL are dropped; every other market is added
                            // once.
                            if( !exchange.equalsIgnoreCase( "ODL" ) )
                            {
                                oScrip = new Scrip();
                                oScrip.setMarketName( exchange );
                                oScrip.setSymbol( symbol );
                                oScrip.setSymbolName( symbolName );
                                oScrip.setSectorName( sectorName );

                                dbHelper.insertScrip( exchange, symbol, symbolName, sectorName );

                                AppState.scripList.add( oScrip );
                                AppState.scripNames.add( oScrip.getSymbol() );
                                AppState.scripKeys.add( oScrip.getSymbol() + ":" + oScrip.getMarketName() );

                                // Groups scrips by market name, creating a new list the first time
                                // a market appears.
                                if( AppState.scripsByExchange.containsKey( oScrip.getMarketName() ) == true )
                                {
                                    tempScripList = AppState.scripsByExchange.get( oScrip.getMarketName() );
                                    tempScripList.add( oScrip );
                                    AppState.scripsByExchange.put( oScrip.getMarketName(), tempScripList );
                                }
                                else
                                {
                                    tempScripList = new ArrayList<Scrip>();
                                    tempScripList.add( oScrip );
                                    AppState.scripsByExchange.put( oScrip.getMarketName(), tempScripList );
                                }

                                // Same grouping, keyed by sector name.
                                if( AppState.scripsBySector.containsKey( oScrip.getSectorName() ) == true )
                                {
                                    tempScripList = AppState.scripsBySector.get( oScrip.getSectorName() );
                                    tempScripList.add( oScrip );
                                    AppState.scripsBySector.put( oScrip.getSectorName(), tempScripList );
                                }
                                else
                                {
                                    tempScripList = new ArrayList<Scrip>();
                                    tempScripList.add( oScrip );
                                    AppState.scripsBySector.put( oScrip.getSectorName(), tempScripList );
                                }

                                // getKey is defined on Scrip. A later scrip with the same key
                                // replaces the earlier one in scripMap, while the lists keep both.
                                AppState.scripMap.put( oScrip.getKey(), oScrip );
                            }

                            // A REG entry is added a second time under ODL. One REG row for symbol
                            // S therefore yields two scrips, keys S:REG and S:ODL in scripKeys,
                            // and two database rows.
                            if( exchange.equalsIgnoreCase( "REG" ) )
                            {
                                oScrip = new Scrip();
                                oScrip.setMarketName( "ODL" );
                                oScrip.setSymbol( symbol );
                                oScrip.setSymbolName( symbolName );
                                oScrip.setSectorName( sectorName );

                                dbHelper.insertScrip( "ODL", symbol, symbolName, sectorName );

                                AppState.scripList.add( oScrip );
                                AppState.scripNames.add( oScrip.getSymbol() );
                                AppState.scripKeys.add( oScrip.getSymbol() + ":" + oScrip.getMarketName() );

                                if( AppState.scripsByExchange.containsKey( oScrip.getMarketName() ) == true )
                                {
                                    tempScripList = AppState.scripsByExchange.get( oScrip.getMarketName() );
                                    tempScripList.add( oScrip );
                                    AppState.scripsByExchange.put( oScrip.getMarketName(), tempScripList );
                                }
                                else
                                {
                                    tempScripList = new ArrayList<Scrip>();
                                    tempScripList.add( oScrip );
                                    AppState.scripsByExchange.put( oScrip.getMarketName(), tempScripList );
                                }

                                if( AppState.scripsBySector.containsKey( oScrip.getSectorName() ) == true )
                                {
                                    tempScripList = AppState.scripsBySector.get( oScrip.getSectorName() );
                                    tempScripList.add( oScrip );
                                    AppState.scripsBySector.put( oScrip.getSectorName(), tempScripList );
                                }
                                else
                                {
                                    tempScripList = new ArrayList<Scrip>();
                                    tempScripList.add( oScrip );
                                    AppState.scripsBySector.put( oScrip.getSectorName(), tempScripList );
                                }

                                AppState.scripMap.put( oScrip.getKey(), oScrip );
                            }
                        }

                        // This stamp, with milliseconds, is what loadScrip later sends as
                        // ScripLoadDateTime. It is written only after the whole array has parsed.
                        String FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
                        Calendar cal = Calendar.getInstance();
                        Date d = cal.getTime();
                        SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);
                        d = cal.getTime();
                        String currentDateTime = formatter.format(d);
                        dbHelper.setScripLoadDateTime(currentDateTime);
                    }
                }
            }
            catch( Exception e )
            {
                Utilities.logException( e );
            }

            return null;
        }

        /**
         * Runs on the UI thread and continues to loadContract whether or not parsing succeeded.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            loadContract();
        }
    }

    /**
     * Builds AppState.accountList from the reply. The reply is a JSON array whose elements each
     * hold an account number and then a name. Each element is read as a string and parsed again,
     * so it can be a nested array or a string holding one. For example, [["A1","Main"]] gives one
     * account with number A1 and name Main. A reply containing ENDUP leaves the list untouched.
     */
    private class AccountLoadTask extends AsyncTask<String, String, Void>
    {
        @Override
        protected Void doInBackground(String... params)
        {

            Thread.currentThread().setName( "Loading All Account" );
            try
            {
                String result = params[0];
                if( !result.contains( "ENDUP" ) )
                {
                    JSONArray accounts = new JSONArray( result );
                    // The list is cleared only after the outer array parses, so a malformed reply
                    // keeps the old accounts. A bad element stops the loop, and the accounts added
                    // before it are kept.
                    AppState.accountList.clear();

                    for( int i = 0; i < accounts.length(); i++ )
                    {
                        String item = accounts.getString( i );
                        JSONArray account = new JSONArray( item );
                        Account oAccount = new Account();
                        oAccount.setAccountNumber( account.getString( 0 ) );
                        oAccount.setAccountName( account.getString( 1 ) );
                        AppState.accountList.add( oAccount );
                    }
                }
            }
            catch( Exception ex )
            {
                Utilities.logException( ex );

            }
            return null;
        }

        /**
         * Runs on the UI thread. It hides the spinner, then shows the secondary password dialog
         * when settings demanded it, or goes on to loadScrip otherwise.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute( result );
            if( progressDialog.isShowing() == true )
            {
                progressDialog.dismiss();
            }

            if(AppConfig.secondaryPasswordRequired)
            {
                showSecondaryPasswordDialog();
            }
            else
            {
                loadScrip();
            }
        }
    }

    /**
     * Parses the login reply into AppState and passes the resulting status to handleLoginStatus.
     */
    private class LoginValidationTask extends AsyncTask<String, String, Void>
    {
        /**
         * Replaces any spinner with a fresh, non-cancelable one; handleLoginStatus and the later
         * loading steps reuse this instance.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            if( progressDialog != null )
            {
                progressDialog.dismiss();
                progressDialog = null;
            }

            progressDialog = new ProgressDialog( LoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
            progressDialog.setCancelable( false );
            progressDialog.setMessage( "Please wait..." );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(String... params)
        {

            Thread.currentThread().setName( "Login Validation" );
            Utilities.logDebug( "Login Validation = " + params[0] );

            try
            {
                String result = params[0];
                if( messageDialog.isShowing() )
                {
                    messageDialog.dismiss();
                }
                String message;
                if( result.equalsIgnoreCase( "NoInterNet" ))
                {
                    message = "Request time out. Please check your internet connection and try again later!";
                    messageDialog.setMessage( message );
                    messageDialog.show();
                }
                else if( result.equalsIgnoreCase( "ClientProtocolException" ) )
                {
                    message = "There is an error, Please contact to support.";
                    messageDialog.setMessage( message );
                    messageDialog.show();
                }
                else if( result.equalsIgnoreCase( "IOException" ) )
                {
                    message = "There is an error. Please contact to support.";
                    messageDialog.setMessage( message );
                    messageDialog.show();
                }
                else if( result.equalsIgnoreCase( "Exception" ) )
                {
                    message = "There is an error! Please contact to support.";
                    messageDialog.setMessage( message );
                    messageDialog.show();
                }
                else
                {
                    // The reply is a JSON object, and every listed key is read with getString. One
                    // missing key throws, the catch below shows the generic error, and the fields
                    // read before it stay assigned.
                    JSONObject obj = new JSONObject( result );
                    Utilities.logDebug( obj );

                    if( obj.length() != 0 )
                    {
                        AppState.userId = obj.getString( "userID" );
                        AppState.userCode = obj.getString( "userCode" );
                        // The identifier field becomes the numeric status. A non-numeric value
                        // throws here, which skips the remaining fields and handleLoginStatus.
                        AppState.loginStatus = Integer.parseInt( obj.getString( "identifier" ) );
                        // maxOrder has its own try block, so a missing or non-numeric value is
                        // only logged and the remaining fields are still read.
                        try
                        {
                            AppState.orderNumber = Long.parseLong( obj.getString( "maxOrder" ) );
                        }
                        catch( Exception e )
                        {
                            Utilities.logException( e );
                        }
                        AppState.sessionId = obj.getString( "FeedSessionID" );
                        AppState.checkPriceLimit = obj.getString( "checkPriceLimit" );
                        AppState.loginAccount = obj.getString( "account" );
                        AppState.versionDetails = obj.getString( "versionDetails" );
                        AppState.positionTitles = obj.getString( "positionTitles" );
                        AppState.customErrorMessage = obj.getString( "customErrorMessage" );
                        serverVersion = obj.getString( "serverVersion" );
                        AppState.customMessage = obj.getString( "customMessage" );
                    }
                    else
                    {
                        // An empty object assigns nothing, so loginStatus keeps its previous value
                        // and the check below still runs on it.
                        message = "Server is offline. Please try again later!";
                        showMessageOnUiThread( message );
                    }
                }

                // The value -10 is shown as a timeout instead of being passed to
                // handleLoginStatus.
                if( AppState.loginStatus != -10 )
                {
                    // handleLoginStatus touches dialogs, so it is posted to the UI thread from
                    // this worker.
                    runOnUiThread( new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            handleLoginStatus();
                        }
                    } );
                }
                else
                {
                    message = "Request time out. Please check your internet connection and try again later!";
                    showMessageOnUiThread( message );
                }
            }
            catch( Exception e )
            {
                // Any JSON or parse failure ends here with the generic message, and
                // handleLoginStatus is not called.
                Utilities.logException( e );
                showMessageOnUiThread( "There is an error! Please contact to support." );
            }

            return null;
        }

        /**
         * All UI work for this task is posted from doInBackground, so nothing remains to do here.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute( result );
        }
    }

    /**
     * Parses the settings reply into AppConfig and decides whether login may start. doInBackground
     * only posts the parsing to the UI thread, because the parsing changes dialogs and the login
     * button.
     */
    private class AppSettingsTask extends AsyncTask<String, String, Void>
    {
        /**
         * Shows a new Connecting to Server spinner in place of the one checkSettings showed.
         */
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            dismissProgress();

            progressDialog = new ProgressDialog( LoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
            progressDialog.setCancelable( false );
            progressDialog.setMessage( "Connecting to Server..." );
            progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
            progressDialog.show();
        }

        @Override
        protected Void doInBackground(final String... values)
        {
            runOnUiThread( new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        String result = values[0];

                        // Any earlier message is hidden before the reply is judged.
                        if( messageDialog.isShowing() )
                        {
                            messageDialog.dismiss();
                        }

                        String message;
                        if( result.equalsIgnoreCase( "NoInterNet" ))
                        {
                            message = "Please check your internet connection and try again later!";
                            messageDialog.setMessage( message );
                            messageDialog.show();
                        }
                        else if( result.equalsIgnoreCase( "ClientProtocolException" ) )
                        {
                            message = "There is an error, Please contact to support.";
                            messageDialog.setMessage( message );
                            messageDialog.show();
                        }
                        else if( result.equalsIgnoreCase( "IOException" ) )
                        {
                            message = "Server is not available. Please contact to support.";
                            messageDialog.setMessage( message );
                            messageDialog.show();
                        }
                        else if( result.equalsIgnoreCase( "Exception" ) )
                        {
                            message = "There is an error! Please contact to support.";
                            messageDialog.setMessage( message );
                            messageDialog.show();
                        }
                        else
                        {
                            if( result.contains( "|" ) )
                            {
                                // The reply needs at least twelve pipe-separated fields. Field 0
                                // is not used here, 1 is the server URL for all later requests, 2
                                // is the build status, and 3 to 11 are feature switches. With
                                // fewer fields, the first missing index throws, possibly after
                                // serverUrl is already set; the catch logs it and login stays
                                // disabled.
                                String[] appSettings = result.split( "\\|", -1 );
                                String serverInfo = appSettings[0];
                                AppConfig.serverUrl = appSettings[1];
                                String buildAvailable = appSettings[2];
                                String shortSell = appSettings[3];
                                String lbBuy = appSettings[4];
                                String lbSell = appSettings[5];
                                String pmex = appSettings[6];
                                String fok = appSettings[7];
                                String mit = appSettings[8];
                                String mboMbp = appSettings[9];
                                String capitalAnalytics = appSettings[10];
                                String secondaryPasswordOT = appSettings[11];

                                // Each switch is true only for its exact isAllow...Yes token,
                                // ignoring case; any other text, including an empty field, turns
                                // it off. For example, isAllowPMEXYes sets allowPmex, which
                                // decides whether loadContract fetches contracts.
                                if( shortSell.equalsIgnoreCase( "isAllowShortSellYes" ) )
                                    AppConfig.allowShortSell = true;
                                else
                                    AppConfig.allowShortSell = false;
                                if( lbBuy.equalsIgnoreCase( "isAllowLBBuyYes" ) )
                                    AppConfig.allowLbBuy = true;
                                else
                                    AppConfig.allowLbBuy = false;
                                if( lbSell.equalsIgnoreCase( "isAllowLBSellYes" ) )
                                    AppConfig.allowLbSell = true;
                                else
                                    AppConfig.allowLbSell = false;
                                if( pmex.equalsIgnoreCase( "isAllowPMEXYes" ) )
                                    AppConfig.allowPmex = true;
                                else
                                    AppConfig.allowPmex = false;
                                if( fok.equalsIgnoreCase( "isAllowFOKYes" ) )
                                    AppConfig.allowFok = true;
                                else
                                    AppConfig.allowFok = false;
                                if( mit.equalsIgnoreCase( "isAllowMITYes" ) )
                                    AppConfig.allowMit = true;
                                else
                                    AppConfig.allowMit = false;
                                if( mboMbp.equalsIgnoreCase( "isAllowMBOMBPYes" ) )
                                    AppConfig.allowMboMbp = true;
                                else
                                    AppConfig.allowMboMbp = false;
                                if( capitalAnalytics.equalsIgnoreCase( "isAllowCapitalAnalyticsYes" ) )
                                    AppConfig.allowCapitalAnalytics = true;
                                else
                                    AppConfig.allowCapitalAnalytics = false;
                                // secondaryPasswordRequired decides, once accounts have loaded,
                                // between the secondary password dialog and loadScrip.
                                if( secondaryPasswordOT.equalsIgnoreCase("isSecondaryPasswordOTYes" ) )
                                    AppConfig.secondaryPasswordRequired = true;
                                else
                                    AppConfig.secondaryPasswordRequired = false;


                                // Yes blocks login with the update prompt, and ServerOutDated
                                // blocks it with a message. Any other value enables the login
                                // button, the only place this happens.
                                if( buildAvailable.equalsIgnoreCase( "Yes" ) )
                                {
                                    dismissProgress();
                                    updateDialog.setMessage("Please update your application!");
                                    updateDialog.show();
                                }
                                else if( buildAvailable.equalsIgnoreCase( "ServerOutDated" ) )
                                {
                                    dismissProgress();
                                    message = "Server is out dated. Please contact Administrator!";
                                    messageDialog.setMessage( message );
                                    messageDialog.show();
                                }
                                else
                                {
                                    dismissProgress();
                                    loginButton.setEnabled(true);
                                    loginButton.setTextColor( getResources().getColor( R.color.white ) );
                                    loginButton.setBackgroundResource( R.drawable.home_button_shape_filled );
                                }
                            }
                            else
                            {
                                // A reply without a pipe is treated as the server being offline.
                                message = "Server is offline. Please try again later!";
                                messageDialog.setMessage( message );
                                messageDialog.show();
                            }
                        }
                    }
                    catch( Exception e )
                    {
                        Utilities.logException( e );
                    }
                }
            } );

            return null;
        }

        /**
         * Also hides the spinner, so the error and offline branches above end without it showing.
         */
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute( result );
            dismissProgress();
        }
    }

    /**
     * Opens AppConfig.websiteUrl, set in onCreate, through a chooser with an empty title.
     */
    public void onHouseLogoClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(AppConfig.websiteUrl));
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Uses the same chooser pattern with a fixed address.
     */
    public void onCatalystLogoClick(View view)
    {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.vendor.example/"));
        startActivity(Intent.createChooser(intent, ""));
    }

    /**
     * Finishes the activity outright, so Back always leaves the login screen even while a request
     * is running.
     */
    @Override
    public void onBackPressed()
    {
        finish();
    }

    /**
     * A first Back press finishes the activity here, and the event is still passed to
     * super.onKeyDown afterwards.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if( keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0 )
        {
            onBackPressed();
        }
        return super.onKeyDown( keyCode, event );
    }

    /**
     * Sets up the screen and starts the settings request. That request must come last, because its
     * callbacks use the dialogs and the button bound above.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Create a new thread policy with debugging enabled
        if(strictModeEnabled) {
            // Applied only when strictModeEnabled is set. The VM policy kills the process on a
            // leaked SQLite or closable object.
            StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
                    .detectDiskReads()
                    .detectDiskWrites()
                    .detectNetwork()   // or .detectAll() for all detectable problems
                    .penaltyLog()
                    .build());
            StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
                    .detectLeakedSqlLiteObjects()
                    .detectLeakedClosableObjects()
                    .penaltyLog()
                    .penaltyDeath()
                    .build());
        }
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_login );

        // Replaces any thread policy with permitAll, so on API levels above 9 disk and network
        // calls on the main thread are not flagged even when strictModeEnabled is set.
        if( android.os.Build.VERSION.SDK_INT > 9 )
        {
            StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
            StrictMode.setThreadPolicy( policy );
        }

        // The left-hand literal is fixed, so only the branch whose name equals it, ignoring case,
        // runs. That branch sets the settings endpoint checkSettings calls and the site the house
        // logo opens.
        if( "Taurus".equalsIgnoreCase( "AKD" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokera.example/pero/";
            AppConfig.websiteUrl = "http://www.brokera.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "AZEE" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerb.example/pero/";
            AppConfig.websiteUrl = "http://www.brokerb.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "CATS" ) == true )
        {
            AppConfig.settingsUrl = "http://10.2.0.84:8080/pero/";
            AppConfig.websiteUrl = "http://www.vendor.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "JSGCL" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerc.example/tick/";
            AppConfig.websiteUrl = "http://brokerc.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "TAURUS" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerd.example/pero/";
            AppConfig.websiteUrl = "http://brokerd.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "CEDAR" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokere.example/tick/";
            AppConfig.websiteUrl = "http://brokere.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "Fairtrade" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerf.example/pero/";
            AppConfig.websiteUrl = "http://brokerf.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "AHL" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerg.example/pero/";
            AppConfig.websiteUrl = "http://www.brokerg.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "FCEL" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerh.example/pero/";
            AppConfig.websiteUrl = "http://brokerh.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "Intermarket" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokeri.example/pero/";
            AppConfig.websiteUrl = "http://brokeri.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "Alfa Adhi" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerj.example/pero/";
            AppConfig.websiteUrl = "http://www.brokerj.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "SCS" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerk.example/pero/";
            AppConfig.websiteUrl = "http://www.brokerk.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "MAKSL" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerl.example/pero/";
            AppConfig.websiteUrl = "http://brokerl.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "Market786" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerm.example/pero/";
            AppConfig.websiteUrl = "http://www.brokerm.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "FYSL" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokern.example/pero/";
            AppConfig.websiteUrl = "http://www.brokern.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "ASL" ) == true )
        {
            AppConfig.settingsUrl = "https://online.brokero.example/pero/";
            AppConfig.websiteUrl = "http://brokero.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "AHCML" ) == true )
        {
            AppConfig.settingsUrl = "https://online.brokerp.example/pero/";
            AppConfig.websiteUrl = "http://brokerp.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "FDM" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerq.example/pero/";
            AppConfig.websiteUrl = "http://brokerq.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "FDM-Demo" ) == true )
        {
            AppConfig.settingsUrl = "http://demo.brokerq.example/pero/";
            AppConfig.websiteUrl = "http://brokerq.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "SHERMAN" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokerr.example/pero/";
            AppConfig.websiteUrl = "http://brokerr.example/";
        }
        else if( "Taurus".equalsIgnoreCase( "AAH" ) == true )
        {
            AppConfig.settingsUrl = "http://tick.brokers.example/pero/";
            AppConfig.websiteUrl = "http://www.brokers.example/";
        }
        else if ("Taurus".equalsIgnoreCase("EFG") == true) {
            AppConfig.settingsUrl = "http://tick.brokert.example/pero/";
            AppConfig.websiteUrl = "http://brokert.example/";
        }

        // Saved for the store link that updateDialog builds.
        packageName = getPackageName();
        AppState.resetState();

        loginImage = (ImageView) findViewById( R.id.imageLogin );
        loginButton = (Button) findViewById( R.id.btnLogin );
        userNameField = (NxGEditText) findViewById( R.id.txtUserName );
        passwordField = (NxGEditText) findViewById( R.id.txtPassword );
        registerButton = ( Button ) findViewById( R.id.btnRegister);
        forgotPasswordButton = ( Button ) findViewById( R.id.btnForgotPassword );
        forgotRow = ( TableRow ) findViewById( R.id.rowForgot );

        userNameField.setDefaultBorder();
        passwordField.setDefaultBorder();
        userNameField.setText( "" );
        passwordField.setText( "" );
        loginImage.setImageResource( R.drawable.house_logo );

        // Outside debug mode the register button is hidden, and the forgot-password row gets a
        // right margin of 20 pixels.
        if(AppConfig.debugMode == false) {
            registerButton.setVisibility(View.GONE);
            try {
                /* Setting the parameters for the TableRow */
                final TableRow.LayoutParams params = new TableRow.LayoutParams();
                params.setMargins(0, 0, 20, 0);
                forgotRow.setLayoutParams(params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Plain message dialog reused by every error path; its OK button only closes it.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setMessage( "" ).setTitle( "Message" ).setIcon( R.drawable.message );
        dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
            }
        } );
        messageDialog = dialogBuilder.create();
        messageDialog.setCancelable( false );

        dialogBuilder = new AlertDialog.Builder( this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setMessage( "" ).setTitle( "Message" ).setIcon( R.drawable.message );
        // The OK button of updateDialog tries the web store listing for this package and falls
        // back to the market scheme when no app can open the first address.
        dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent openStore;
                try
                {
                    openStore = new Intent( Intent.ACTION_VIEW, Uri.parse( "https://play.google.com/store/apps/details?id=" + packageName ) );
                    startActivity( openStore );
                }
                catch( ActivityNotFoundException anfe )
                {
                    openStore = new Intent( Intent.ACTION_VIEW, Uri.parse( "market://details?id=" + packageName ) );
                    startActivity( openStore );
                }
            }
        } );
        updateDialog = dialogBuilder.create();
        updateDialog.setCancelable( false );

        dialogBuilder = new AlertDialog.Builder( this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setMessage( "" ).setTitle( "Message" ).setIcon( R.drawable.message );
        // The OK button of changePasswordDialog opens ChangePassword with Tag 2 and finishes this
        // activity, so Back from that screen does not return here.
        dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent callChangePassword = new Intent( LoginActivity.this, ChangePassword.class );
                callChangePassword.putExtra( "Tag", 2 );
                startActivity( callChangePassword );
                LoginActivity.this.finish();
            }
        } );
        changePasswordDialog = dialogBuilder.create();

        dialogBuilder = new AlertDialog.Builder( this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setMessage( "" ).setTitle( "Message" ).setIcon( R.drawable.message );
        // The OK button of changePinDialog does the same for ChangePIN.
        dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent callChangePin = new Intent( LoginActivity.this, ChangePIN.class );
                callChangePin.putExtra( "Tag", 2 );
                startActivity( callChangePin );
                LoginActivity.this.finish();
            }
        } );
        changePinDialog = dialogBuilder.create();

        dialogBuilder = new AlertDialog.Builder( this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
        dialogBuilder.setMessage( "" ).setTitle( "Message" ).setIcon( R.drawable.message );
        dialogBuilder.setPositiveButton( "Ok", new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                dialog.dismiss();
                Intent mainActivity = new Intent( LoginActivity.this, HomeActivity.class );
                startActivity( mainActivity );
                LoginActivity.this.finish();
            }
        } );

        // Login stays disabled until AppSettingsTask accepts the settings reply, so
        // AppConfig.serverUrl is set before any login request is built.
        disableLoginButton();

        // Starts the chain; everything after this point is driven by callbacks.
        checkSettings();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate( R.menu.login, menu );
        return true;
    }

    /**
     * Opens ForgotPasswordActivity on top, leaving this screen in the back stack.
     */
    public void onForgotPassword(View view)
    {
        Intent callForgotPassword = new Intent( LoginActivity.this, ForgotPasswordActivity.class );
        startActivity( callForgotPassword );
    }

    /**
     * Checks that both fields are non-empty after trimming, then sends the login request to
     * AppConfig.serverUrl and hands the reply to LoginCallback. The trimmed password is kept in
     * AppState.password. The button is only enabled after the settings reply, so serverUrl already
     * holds the server-supplied value here.
     */
    public void onLoginClick(View view)
    {
        String userName = userNameField.getText().toString().trim();
        String password = passwordField.getText().toString().trim();
        AppState.password = password;

        String message;
        userNameField.setDefaultBorder();
        passwordField.setDefaultBorder();

        // An empty field gets the error border, focus and a short toast, and no request is sent.
        if( userName.length() <= 0 )
        {
            userNameField.setErrorBorder();
            userNameField.requestFocus();
            message = "Please enter valid user name!";
            Toast.makeText( getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
        }
        else if( password.length() <= 0 )
        {
            passwordField.setErrorBorder();
            passwordField.requestFocus();
            message = "Please enter valid password!";
            Toast.makeText( getApplicationContext(), message, Toast.LENGTH_SHORT ).show();
        }
        else
        {
            try
            {
                // Any old spinner is replaced here, and LoginValidationTask.onPreExecute replaces
                // this one again when the reply arrives.
                if( progressDialog != null )
                {
                    progressDialog.dismiss();
                    progressDialog = null;
                }

                progressDialog = new ProgressDialog( LoginActivity.this, ProgressDialog.THEME_DEVICE_DEFAULT_DARK );
                progressDialog.setCancelable( false );
                progressDialog.setMessage( "Please wait..." );
                progressDialog.setProgressStyle( ProgressDialog.STYLE_SPINNER );
                progressDialog.show();

                // The query carries the field text URL-encoded as typed, along with the app and OS
                // versions from AppState and isReLogin=false.
                userName = URLEncoder.encode( userNameField.getText().toString(), "UTF-8" );
                password = URLEncoder.encode( passwordField.getText().toString(), "UTF-8" );
                String fromActivity = URLEncoder.encode( "LoginActivityLoginCall", "UTF-8" );
                String appType = "android";
                String loginPath = AppConfig.serverUrl + "AndroidLoginServlet?FromActivity=" + fromActivity + "&" +
                        "userid=" + userName + "&password=" + password + "&" +
                        "versionNo=" + AppState.appVersion + "&" +
                        "deviceuseragent=" + AppState.osVersion + "&OSType=" + appType + "&" +
                        "ClientVersion=" + "5.0.2" + "&isReLogin=false";

                new ServerRequestTask( getApplicationContext(), new LoginCallback() ).executeOnExecutor( AsyncTask.THREAD_POOL_EXECUTOR, loginPath );

            }
            catch( UnsupportedEncodingException e )
            {
                // Only the encoding can fail here; if it does, the spinner stays up.
                Utilities.logException( e );
            }
        }
    }

    /**
     * Opens RegisterActivity on top; the button is hidden outside debug mode.
     */
    public void onRegisterForFreeClick(View view)
    {
        Intent callRegisterActivity = new Intent( LoginActivity.this, RegisterActivity.class );
        startActivity( callRegisterActivity );
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if( id == R.id.action_settings )
        {
            // The settings item is consumed with no further action.
            return true;
        }

        return super.onOptionsItemSelected( item );
    }

    /**
     * Points AppState.appContext at this activity whenever it comes to the front.
     */
    @Override
    protected void onResume()
    {
        super.onResume();

        AppState.appContext = LoginActivity.this;
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

}
