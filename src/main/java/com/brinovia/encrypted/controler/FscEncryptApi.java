package com.brinovia.encrypted.controler;

/**
 * The challenge and answer of the connect handshake.
 */
public interface FscEncryptApi {

    /**
     * A fresh random challenge for the module; its answer is remembered for verifyEncrypted.
     */
    byte[] getEncrypted();

    /**
     * Like getEncrypted, with the module's MAC and pin bound into the expected answer.
     */
    byte[] getBeaconEncrypted(String mac, String pin);

    /**
     * True only for the module's answer to the latest challenge.
     */
    boolean verifyEncrypted(byte[] reply);
}
