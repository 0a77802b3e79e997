/*
 * Reports how one setNetwork call ended: the module's IP, or failure.
 */
package com.brinovia.wifi.ble;

public interface FscNetworkCentralBwCallbacks {

    void success(String ip);

    void failure();
}
