/*
 * Holds an account's number and name as strings, both "" by default rather than null.
 */
package com.rensatra.tick.model;

/**
 * A trading account of the logged-in user: its number (code) and its name (title).
 */
public class Account {
    private String accountNumber = "";
    private String accountName = "";

    /**
     * Leaves both fields ""; the setters fill them later.
     */
    public Account() {
    }

    /**
     * The number comes first, then the name.
     */
    public Account(String accountNumber, String accountName) {
        this.accountNumber = accountNumber;
        this.accountName = accountName;
    }

    public String getAccountNumber() {
        return accountNumber;
    }

    public void setAccountNumber(String accountNumber) {
        this.accountNumber = accountNumber;
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }
}
