package com.rentano.ixchariot;

/**
 * The user's choices that EndpointApplication loads from and saves to its preferences.
 */
public class DataModel {
    public boolean eulaAccepted;
    public boolean registerToRs;
    public String rsAddress;
}
