/*
 * Six string fields, all "" until set. Only name, exchange and market lot have getters; id, expiry
 * date and minimum lot can be set but not read back through this class.
 */
package com.rensatra.tick.model;

/**
 * A PMEX contract, in the order of its PMEXContract record and its tbl_contract_data row.
 */
public class Contract {
    private String contractName = "";
    private String contractId = "";
    private String exchange = "";
    private String expiryDate = "";
    private String minLot = "";
    private String marketLot = "";

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    public void setContractId(String contractId) {
        this.contractId = contractId;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    public void setExpiryDate(String expiryDate) {
        this.expiryDate = expiryDate;
    }

    public void setMinLot(String minLot) {
        this.minLot = minLot;
    }

    public String getMarketLot() {
        return marketLot;
    }

    public void setMarketLot(String marketLot) {
        this.marketLot = marketLot;
    }

    /**
     * The contract's name, which the contract list searches and indexes by.
     */
    @Override
    public String toString() {
        // Because lists show and filter contracts by this text, a contract whose name was never
        // set shows as "".
        return contractName;
    }
}
