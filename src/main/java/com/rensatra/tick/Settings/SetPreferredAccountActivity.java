/*
 * Lists the user's accounts and lets the user pick a preferred one, which gets a check mark and is
 * saved per user through DatabaseHelper. Accounts come from the shared AppState.accountList. When
 * that list is empty, AccountLoadTask fetches a JSON array from the server's GetAccount endpoint,
 * appends the entries, and only then binds the adapter. onStart also loads the stored preferred
 * account into AppState, and a tap updates the database, then AppState, then the list. A reply
 * containing "ENDUP" shows a session-expired toast instead of loading anything.
 */
package com.rensatra.tick.Settings;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.rensatra.taurus.R;
import com.rensatra.tick.Component.HttpRequestHelper;
import com.rensatra.tick.model.Account;
import com.rensatra.tick.Util.AppConfig;
import com.rensatra.tick.Util.AppState;
import com.rensatra.tick.Util.DatabaseHelper;
import com.rensatra.tick.Util.Utilities;

import java.net.URLEncoder;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetPreferredAccountActivity extends ListActivity {
    ImageButton backButton;
    AccountAdapter accountAdapter;
    /**
     * A single holder shared across rows; getView reassigns it on every call, so it is valid only
     * for the row currently being bound.
     */
    AccountViewHolder holder;
    Toast toast;
    DatabaseHelper accountDb;
    ProgressDialog progressDialog;
    ListView accountList;

    @Override
    public void onBackPressed() {
        // do nothing
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_set_preferred_account);

        accountList = (ListView) findViewById(android.R.id.list);
        backButton = (ImageButton) findViewById(R.id.preferredBack);

        accountList.setFastScrollEnabled(true);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            onBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppState.appContext = this;
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Fetches only when the shared list is empty. Nothing here clears the list, so later
        // visits reuse it without a request. A fetch that returns an empty array leaves it empty,
        // and the next onStart fetches again.
        if (AppState.accountList.size() <= 0) {
            new AccountLoadTask().execute();
        } else {
            accountAdapter = new AccountAdapter(getApplicationContext(), AppState.accountList);
            setListAdapter(accountAdapter);
        }

        accountDb = new DatabaseHelper(getApplicationContext());
        // The preferred number read from the database decides which row getView checks, including
        // rows bound by a load that finishes later.
        AppState.preferredAccountNumber = accountDb.getAccount(AppState.userId).getAccountNumber();
        AppState.preferredAccountName = accountDb.getAccount(AppState.userId).getAccountName();

        accountList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter wraps AppState.accountList itself, so this account and the one saved
                // on the next line are the same entry at the same position.
                Account account = (Account) accountAdapter.getItem(position);
                accountDb.saveAccount(AppState.accountList.get(position), AppState.userId);
                accountDb.printAccounts(AppState.userId);
                AppState.preferredAccountNumber = account.getAccountNumber();
                AppState.preferredAccountName = account.getAccountName();
                // Rebinds the visible rows so the check mark moves to the newly chosen account
                // number.
                accountAdapter.notifyDataSetChanged();
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        LayoutInflater inflater = getLayoutInflater();
        // The toast is built at the end of onStart, but the task started above can still use it.
        // runOnUiThread from the worker thread only posts the runnable, and the post cannot run
        // until onStart has returned.
        View layout = inflater.inflate(R.layout.toast_warning, (ViewGroup) findViewById(R.id.toast_layout_root));
        TextView text = (TextView) layout.findViewById(R.id.toastText);
        text.setText("Your Session has been expired!");
        toast = new Toast(this);
        toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout);
    }

    private class AccountLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            Thread.currentThread().setName("Loading All Account");

            try {
                String userId = URLEncoder.encode(AppState.userId, "UTF-8");
                String sessionId = URLEncoder.encode(AppState.sessionId, "UTF-8");
                String fromActivity = URLEncoder.encode("SetPreferredAccount", "UTF-8");
                String urlAddress = AppConfig.serverUrl + "GetAccount?" +
                        "FromActivity=" + fromActivity + "&" +
                        "userid=" + userId + "&" +
                        "SESSION_ID=" + sessionId + "&" +
                        "account=android";

                String accounts = HttpRequestHelper.sendRequest(urlAddress);
                // "ENDUP" anywhere in the reply is treated as an expired session. Otherwise the
                // reply must parse as an array of objects with "account" and "name" strings. A
                // parse failure or missing key is caught below, keeping the accounts already added
                // before the failing element.
                if (!accounts.contains("ENDUP")) {
                    JSONArray jsonArray = new JSONArray(accounts);

                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        Account account = new Account();
                        account.setAccountNumber(jsonObject.getString("account"));
                        account.setAccountName(jsonObject.getString("name"));
                        // Appended from the worker thread; the adapter is bound only in
                        // onPostExecute, after the loop has finished.
                        AppState.accountList.add(account);
                    }
                } else {
                    runOnUiThread(new Runnable() {
                        public void run() {
                            toast.show();
                        }
                    });
                }
            } catch (Exception e) {
                Utilities.logException(e);
            }
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (progressDialog != null) {
                progressDialog = null;
            }

            progressDialog = new ProgressDialog(SetPreferredAccountActivity.this);
            progressDialog.setCancelable(false);
            progressDialog.setMessage("Loading Accounts!");
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if (progressDialog.isShowing()) {
                progressDialog.dismiss();
            }

            // Binds even after a failure or an "ENDUP" reply, showing whatever the list holds,
            // which may be nothing.
            accountAdapter = new AccountAdapter(getApplicationContext(), AppState.accountList);
            setListAdapter(accountAdapter);
        }
    }

    public class AccountAdapter extends BaseAdapter {
        Context context;
        List<Account> accounts;

        public AccountAdapter(Context context, List<Account> accounts) {
            this.context = context;
            this.accounts = accounts;
        }

        @Override
        public int getCount() {
            return accounts.size();
        }

        @Override
        public Object getItem(int position) {
            return accounts.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Uses the position as the id, so ids change if the list order changes.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Taken from the enclosing activity through getSystemService, not from the stored
            // context.
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A recycled row already carries its holder in its tag, so the view lookups run only
            // for newly inflated rows.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.listitem_account, null);
                holder = new AccountViewHolder();

                holder.accountNumberText = (TextView) convertView.findViewById(R.id.accNo);
                holder.accountNameText = (TextView) convertView.findViewById(R.id.accName);
                holder.checkImage = (ImageView) convertView.findViewById(R.id.check);

                convertView.setTag(holder);
            } else {
                holder = (AccountViewHolder) convertView.getTag();
            }

            // Matches case-insensitively, so every row with the preferred number is checked. The
            // else branch must set INVISIBLE explicitly, because a recycled row may still show a
            // check from its earlier position.
            if (accounts.get(position).getAccountNumber().equalsIgnoreCase(AppState.preferredAccountNumber)) {
                holder.checkImage.setVisibility(View.VISIBLE);
            } else {
                holder.checkImage.setVisibility(View.INVISIBLE);
            }

            holder.accountNumberText.setText(accounts.get(position).getAccountNumber());
            holder.accountNameText.setText(accounts.get(position).getAccountName());

            return convertView;
        }
    }

    private class AccountViewHolder {
        TextView accountNameText;
        TextView accountNumberText;
        ImageView checkImage;
    }
}
