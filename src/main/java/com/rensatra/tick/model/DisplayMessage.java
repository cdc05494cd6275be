/*
 * Three strings, "" by default, plus a key that joins them.
 */
package com.rensatra.tick.model;

/**
 * A message the ping delivered: its type (which colours it), its text and its detail.
 */
public class DisplayMessage {
    private String type = "";
    private String message = "";
    private String detail = "";

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

    /**
     * Type, message and detail together, so that only an exact repeat counts as the same message.
     */
    public String getKey() {
        // Double backticks separate the parts: type "A", message "b" and detail "" give "A``b``".
        // An empty detail still takes its place in the key.
        return type + "``" + message + "``" + detail;
    }
}
