/*
 * Keeps a SQLite file per user with four tables: account rows holding a saved scrip string, the
 * scrip list, the contract list, and a one-row table of load-date strings. Insert and clear
 * methods write the scrip and contract tables, and loadScrips and loadContracts read them back to
 * rebuild the matching AppState collections. Account methods key rows by AppState.userId. The
 * load-date setters need the row that resetLoadDates inserts, and a version change wipes every
 * table.
 */
package com.rensatra.tick.Util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.rensatra.tick.model.Account;
import com.rensatra.tick.model.Contract;
import com.rensatra.tick.model.Scrip;

import java.util.ArrayList;

/**
 * The file name is "Taurus" followed by the user id with spaces turned into underscores, so user
 * id "a b" gives "Taurusa_b".
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    // Database Version
    private static final int databaseVersion = 11;


    // Database name is the app name followed by the user id
    private static final String databaseName = "Taurus".replace(" ", "_")  + AppState.userId.replace(" ", "_") ;

    /**
     * Tables are read back with SELECT * by column position, so the column order in onCreate must
     * stay in step with the indexes used in loadScrips, loadContracts, getLoadDate and
     * printAccounts.
     */
    private String accountTable = "account", accNameColumn = "accName",
            accNumberColumn = "accNumber", userIdColumn = "userID", accountScripColumn = "scrip";

    private String scripTable = "tbl_scrip_data", marketNameColumn = "market_name", scripNameColumn = "scrip",
                    symbolNameColumn = "symbol_name", sectorNameColumn = "sector_name";

    private String contractTable = "tbl_contract_data", contractColumn = "contract", typeColumn = "type",
                    exchangeColumn = "exchange", maturityMYColumn = "maturityMY", maturityDateColumn = "maturityDate",
                    dateColumn = "date";

    private String loadDateTable = "tbl_last_load_date", scripLoadDateColumn = "load_date_scrip",
            contractLoadDateColumn = "load_date_contract", scripLoadDateTimeColumn = "load_date_time_scrip";

    /**
     * databaseName is computed once, when the class loads, from AppState.userId as it is at
     * that moment. Changing userId later does not move new helpers to another file.
     */
    public DatabaseHelper(Context context) {
        super(context, databaseName, null, databaseVersion);

    }

    /**
     * Reads the first row for userId. When there is none, moveToFirst leaves the cursor before the
     * first row, so getString throws. The exception is logged, and an Account built by the
     * no-argument constructor is returned.
     */
    public Account getAccount(String userId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Account acc = new Account();
        Cursor c = db.query(accountTable, new String[]{accNumberColumn, accNameColumn}, userIdColumn + "=?", new String[]{String.valueOf(userId)}, null, null, null, null);
        if (c != null) {
            c.moveToFirst();
        }
        try {
            acc = new Account(c.getString(0), c.getString(1));
        } catch (Exception e) {
            Utilities.logException(e);
        }
        c.close();
        return acc;
    }

    /**
     * Removes every scrip row; AppState keeps the old lists until loadScrips runs again.
     */
    public void clearScrips()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + scripTable);
    }

    // Insert Account Information into account table
    public void insertAccount(Account acc) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        // The row is keyed by AppState.userId, not by anything in acc. The saved scrip string
        // starts empty.
        values.put(userIdColumn, AppState.userId);
        values.put(accNumberColumn, acc.getAccountNumber());
        values.put(accNameColumn, acc.getAccountName());
        values.put(accountScripColumn, "");
        db.insert(accountTable, null, values);
    }

    // Insert the account row if the user has none, otherwise update it
    public void saveAccount(Account acc, String userId)
    {
        // The existence check uses the userId argument, while insertAccount and updateAccount both
        // write the row keyed by AppState.userId.
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "Select * from "+accountTable +" where userID=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
        // Any existing row, even several, leads to updateAccount, which clears the saved scrip
        // string; only a missing row gets a fresh insert.
        if(c.getCount() == 0)
        {
            insertAccount(acc);
        }
        else
        {
            updateAccount(acc);
        }
    }
    /**
     * Stores a scrip string for the user while keeping the account number and name that getAccount
     * returns. When no row exists, getAccount yields a default Account, so the inserted row
     * carries that account's fields.
     */
    public void storeAccount(String userId, String scrip) {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "Select * from "+accountTable +" where userID=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
        Account acc = getAccount(userId);
        if(c.getCount() == 0)
        {
            insertAccountWithScrip(acc,scrip);
        }
        else {
            updateScrip(acc,scrip);
        }
    }

    /**
     * Each call opens and closes the database itself and prints then swallows any exception, so a
     * bulk load keeps going past a row that fails.
     */
    public void insertScrip(String marketName, String scripName, String symbolName, String sectorName) {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(marketNameColumn, marketName);
            values.put(scripNameColumn, scripName);
            values.put(symbolNameColumn, symbolName);
            values.put(sectorNameColumn, sectorName);
            db.insert(scripTable, null, values);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Works like insertScrip; the six values land in columns that loadContracts reads back by
     * position.
     */
    public void insertContract(String contract, String type, String exchange, String maturityMY, String maturityDate, String date) {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            ContentValues values = new ContentValues();
            values.put(contractColumn, contract);
            values.put(typeColumn, type);
            values.put(exchangeColumn, exchange);
            values.put(maturityMYColumn, maturityMY);
            values.put(maturityDateColumn, maturityDate);
            values.put(dateColumn, date);

            db.insert(contractTable, null, values);

            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Rewrites every row for AppState.userId and clears its saved scrip string. Returns the
     * number of rows changed.
     */
    public int updateAccount(Account acc)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userIdColumn, AppState.userId);
        values.put(accNumberColumn, acc.getAccountNumber());
        values.put(accNameColumn, acc.getAccountName());
        values.put(accountScripColumn, "");

        return db.update(accountTable, values, userIdColumn+" = ?",
                new String[] { String.valueOf(AppState.userId) });

    }

    /**
     * Returns the scrip column, index 2 of the projection, from the first matching row. When there
     * is no row, getString throws, the exception is logged and "" is returned.
     */
    public String getScrip(String userId) {
        SQLiteDatabase db = this.getReadableDatabase();

        Cursor c = db.query(accountTable, new String[]{accNumberColumn, accNameColumn, accountScripColumn}, userIdColumn+"=?", new String[]{String.valueOf(userId)}, null, null, null, null);
        if (c != null)
            c.moveToFirst();
        String scripList = "";
        try {
            scripList = c.getString(2);
        }catch (Exception e){
            Utilities.logException(e);
        }
        return scripList;
    }

    /**
     * Clears six AppState collections first, so afterwards they hold only the current table's
     * rows, and an empty table leaves them all empty.
     */
    public void loadScrips() {
        String selectQuery = "SELECT * FROM " + scripTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        AppState.scripNames.clear();
        AppState.scripKeys.clear();
        AppState.scripList.clear();
        AppState.scripMap.clear();
        AppState.scripsByExchange.clear();
        AppState.scripsBySector.clear();

        if (c.moveToFirst()) {
            do {
                Scrip scrip = new Scrip();
                // Positions follow onCreate: market_name, scrip, symbol_name, sector_name.
                scrip.setMarketName(c.getString(0));
                scrip.setSymbol(c.getString(1));
                scrip.setSymbolName(c.getString(2));
                scrip.setSectorName(c.getString(3));

                AppState.scripList.add(scrip);
                AppState.scripNames.add(scrip.getSymbol());
                // Keys are symbol then market, so symbol "XYZ" in market "A" gives "XYZ:A".
                AppState.scripKeys.add(scrip.getSymbol()+":"+ scrip.getMarketName());

                // The first scrip seen for a market creates its list and later ones are appended,
                // so each list keeps table order; sectors are grouped the same way below.
                if(AppState.scripsByExchange.containsKey(scrip.getMarketName()))
                {
                    AppState.scripsByExchange.get(scrip.getMarketName()).add(scrip);
                }
                else
                {
                    ArrayList<Scrip> list = new ArrayList<Scrip>();
                    list.add(scrip);
                    AppState.scripsByExchange.put(scrip.getMarketName(), list);
                }

                if(AppState.scripsBySector.containsKey(scrip.getSectorName()))
                {
                    AppState.scripsBySector.get(scrip.getSectorName()).add(scrip);
                }
                else
                {
                    ArrayList<Scrip> list = new ArrayList<Scrip>();
                    list.add(scrip);
                    AppState.scripsBySector.put(scrip.getSectorName(), list);
                }
                // A later row with the same getKey value replaces the earlier entry in scripMap,
                // while both stay in scripList.
                AppState.scripMap.put(scrip.getKey(), scrip);
                
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    /**
     * The row is keyed by AppState.userId and stores the given scrip string.
     */
    public void insertAccountWithScrip(Account acc, String scrip)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userIdColumn, AppState.userId);
        values.put(accNumberColumn, acc.getAccountNumber());
        values.put(accNameColumn, acc.getAccountName());
        values.put(accountScripColumn, scrip);

        db.insert(accountTable, null, values);

    }

    /**
     * Overwrites number, name and scrip string on every row keyed by AppState.userId and logs how
     * many rows changed.
     */
    public int updateScrip(Account acc, String scrip)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put(userIdColumn, AppState.userId);
        values.put(accNumberColumn, acc.getAccountNumber());
        values.put(accNameColumn, acc.getAccountName());
        values.put(accountScripColumn, scrip);
        int rowsAffected = db.update(accountTable, values, userIdColumn+" = ?",
                new String[] { String.valueOf(AppState.userId) });

        Utilities.logDebug("These Rows are affected from updateScrip Operation: " + rowsAffected);
        return db.update(accountTable, values, userIdColumn+" = ?",
                new String[] { String.valueOf(AppState.userId) });
    }

    /**
     * Deletes every row, then inserts a single row of fixed starting values, so the table holds
     * exactly one row when the insert succeeds. The setters below update with no WHERE clause and
     * getLoadDate keeps the last row it reads, so both rely on that single row.
     */
    public void resetLoadDates()
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            db.execSQL("delete from " + loadDateTable);
            ContentValues values = new ContentValues();
            values.put(scripLoadDateColumn, "30/10/2015");
            values.put(contractLoadDateColumn, "30/10/2015");
            values.put(scripLoadDateTimeColumn, "2015-01-25 1:00:00.000");
            db.insert(loadDateTable, null, values);
            db.close();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Logs each row for userId in onCreate column order: user id, account number, account name.
     */
    public void printAccounts(String userId)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        String selectQuery = "Select * from "+accountTable +" where userID=?";
        Cursor c = db.rawQuery(selectQuery, new String[]{String.valueOf(userId)});
        if (c.moveToFirst()) {
            do {
                Utilities.logDebug("Username: " + c.getString(0) + " AccountNo: " + c.getString(1) + " AccountName: " + c.getString(2));

            } while (c.moveToNext());
            c.close();
        }
    }

    /**
     * Removes every contract row; AppState keeps the old contract collections until loadContracts
     * runs again.
     */
    public void clearContracts()
    {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("delete from " + contractTable);
    }

    /**
     * Updates this column on every row with no WHERE clause, so an empty table is left unchanged.
     * A null argument is stored as the text "null", because String.valueOf turns null into that
     * string.
     */
    public void setScripLoadDateTime(String string)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "update "+loadDateTable+" set "+scripLoadDateTimeColumn+" = ?";

            db.execSQL(query, new Object[]{String.valueOf(string)});

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * "scrip" reads column 2, load_date_time_scrip, and "contract" reads column 1,
     * load_date_contract. load_date_scrip is never returned, any other type yields "", and with
     * several rows the last one wins.
     */
    public String getLoadDate(String type)
    {
        String selectQuery = "SELECT * FROM " + loadDateTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);
        String date = "";

        if (c.moveToFirst()) {
            do
            {
                if(type.equalsIgnoreCase("scrip"))
                {
                    date = c.getString(2);
                }
                else if(type.equalsIgnoreCase("contract"))
                {
                    date = c.getString(1);
                }

            }while (c.moveToNext());
        }
        c.close();
        db.close();
        return date;
    }

    /**
     * Replaces the contract collections in AppState with the table contents; an empty table leaves
     * them empty.
     */
    public void loadContracts()
    {
        String selectQuery = "SELECT * FROM " + contractTable;

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = db.rawQuery(selectQuery, null);

        AppState.contractList.clear();
        AppState.contractNames.clear();
        AppState.contractKeys.clear();

        if (c.moveToFirst()) {
            do {
                Contract contract = new Contract();
                // Values are read by position from the six columns in onCreate order, so
                // reordering the table columns changes which setter receives which value.
                contract.setContractName(c.getString(0));
                contract.setContractId(c.getString(1));
                contract.setExchange(c.getString(2));
                contract.setExpiryDate(c.getString(3));
                contract.setMinLot(c.getString(4));
                contract.setMarketLot(c.getString(5));
                AppState.contractNames.add(contract.getContractName());
                // Every contract key ends in ":FUT", so contract "XYZ" gives "XYZ:FUT", whereas
                // scrip keys end in the market name.
                AppState.contractKeys.add(contract.getContractName()+":FUT");
                AppState.contractList.add(contract);
            } while (c.moveToNext());
        }
        c.close();
        db.close();
    }

    /**
     * Returns 0 when the count query yields no row.
     */
    public int countContracts() {
        String countQuery = "SELECT COUNT(*) FROM "+ contractTable;
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery(countQuery, null);

        int rowCount = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        cursor.close();
        return rowCount;

    }

    /**
     * Same no-WHERE update as setScripLoadDateTime, applied to the contract load-date column.
     */
    public void setContractLoadDate(String string)
    {
        try
        {
            SQLiteDatabase db = this.getWritableDatabase();
            String query = "update "+loadDateTable+" set "+contractLoadDateColumn+" = ?";
            db.execSQL(query, new Object[]{String.valueOf(string)});

        }catch (Exception e)
        {
            e.printStackTrace();
        }
    }


    // Creating tables
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        String createAccountTable = "CREATE TABLE " + accountTable
                + "(" + userIdColumn + " TEXT," + accNumberColumn + " TEXT,"
                + accNameColumn + " TEXT," + accountScripColumn + " TEXT)";

        String createScripTable = "CREATE TABLE " + scripTable
                + "(" + marketNameColumn + " TEXT," + scripNameColumn + " TEXT,"
                + symbolNameColumn + " TEXT," + sectorNameColumn + " TEXT)";

        String createLoadDateTable = "CREATE TABLE " + loadDateTable
                + "(" + scripLoadDateColumn + " TEXT," + contractLoadDateColumn + " TEXT,"
                + scripLoadDateTimeColumn + " TEXT)";

        String createContractTable = "CREATE TABLE " + contractTable
                + "(" + contractColumn + " TEXT," + typeColumn + " TEXT,"
                + exchangeColumn + " TEXT," + maturityMYColumn + " TEXT,"
                + maturityDateColumn + " TEXT," + dateColumn + " TEXT)";

        sqLiteDatabase.execSQL(createAccountTable);
        sqLiteDatabase.execSQL(createScripTable);
        sqLiteDatabase.execSQL(createLoadDateTable);
        sqLiteDatabase.execSQL(createContractTable);
    }

    /**
     * A version change that reaches here drops all four tables and recreates them empty, so stored
     * accounts, scrips, contracts and load dates are lost.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Drop older table if existed
        db.execSQL("DROP TABLE IF EXISTS " + accountTable);
        db.execSQL("DROP TABLE IF EXISTS " + scripTable);
        db.execSQL("DROP TABLE IF EXISTS " + loadDateTable);
        db.execSQL("DROP TABLE IF EXISTS " + contractTable);

        // Create tables again
        onCreate(db);
    }
}
