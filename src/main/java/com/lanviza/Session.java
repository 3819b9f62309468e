/*
 * Holds a session token and endpoint address given to the constructor; the two getters return them
 * unchanged.
 */
package com.lanviza;

public class Session {

    private String token;
    private String endpointAddress;

    public Session(String token, String endpointAddress) {
        this.token = token;
        this.endpointAddress = endpointAddress;
    }

    public String getToken() {
        return token;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }
}
