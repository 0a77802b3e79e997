/*
 * Reports one startOTA run: start, progress, then success, failure or no network.
 */
package com.brinovia.wifi.ble;

public interface FscOtaCentralBwCallbacks {

    void onOtaStartConfig();

    void onOtaProgress(String progress);

    void onOtaSuccess();

    void onOtaFailure();

    void onOtaNetworkIsNotConfigured();
}
