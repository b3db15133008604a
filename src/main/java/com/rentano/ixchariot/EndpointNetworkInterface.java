/*
 * Each constant carries the resources for one interface type: a description string and two icons,
 * one for while a test runs and one for while it is stopped. ipAddress is mutable state held on
 * the constant itself, so every holder of the same constant sees the value last set on it.
 */
package com.rentano.ixchariot;

/**
 * Type of the active network interface. Its icon tells the type and whether a test runs; the IP
 * address is the one last set for the active interface.
 */
public enum EndpointNetworkInterface {
    NO_INTERFACE(R.string.interface_no_interface, R.drawable.ic_no_interface_test_running, R.drawable.ic_no_interface_test_stopped),
    MOBILE_DATA(R.string.interface_mobile_data, R.drawable.ic_mobile_data_test_running, R.drawable.ic_mobile_data_test_stopped),
    WIFI(R.string.interface_wifi, R.drawable.ic_wifi_test_running, R.drawable.ic_wifi_test_stopped),
    UNKNOWN(R.string.interface_unknown, R.drawable.ic_unknown_test_running, R.drawable.ic_unknown_test_stopped);

    private final int descriptionId;
    private final int iconIdTestRunning;
    private final int iconIdTestStopped;
    /**
     * Stays null until setIpAddress is called for this constant, so readers of getIpAddress must
     * allow for null.
     */
    private String ipAddress = null;

    EndpointNetworkInterface(int descriptionId, int iconIdTestRunning, int iconIdTestStopped) {
        this.descriptionId = descriptionId;
        this.iconIdTestRunning = iconIdTestRunning;
        this.iconIdTestStopped = iconIdTestStopped;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getDescription() {
        // Only the resource id is stored; the text is looked up through the application context on
        // each call.
        return EndpointApplication.getContext().getString(descriptionId);
    }

    public int getIconIdTestRunning() {
        return iconIdTestRunning;
    }

    public int getIconIdTestStopped() {
        return iconIdTestStopped;
    }
}
