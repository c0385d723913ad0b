package com.renvomex.jinlebao.model;

/**
 * The reply envelope of every HttpClient call: {status, error, data}. Only status 200 counts as a
 * success; error carries the server's message otherwise.
 */
public class Bean {

    public int status;
    public String error;
    public Data data;

    public int getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }

    public Data getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Bean{status=" + status + ", error=" + error + ", data=" + data + "}";
    }
}
