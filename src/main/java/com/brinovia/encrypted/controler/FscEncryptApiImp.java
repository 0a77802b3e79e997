/*
 * Issues random 16-byte challenges and keeps the expected answer to the latest one only.
 * getEncrypted binds nothing extra, while getBeaconEncrypted binds MAC plus pin. getInstance hands
 * out one shared instance and every public method is synchronized, so a challenge and its answer
 * change together and each new challenge makes the previous answer fail.
 */
package com.brinovia.encrypted.controler;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Arrays;

/**
 * The module answers a challenge with the first 16 bytes of SHA-256 over the challenge, followed
 * by its MAC and pin for the beacon form.
 */
public class FscEncryptApiImp implements FscEncryptApi {

    private static final int CHALLENGE_SIZE = 16;
    private static final int ANSWER_SIZE = 16;
    private static FscEncryptApiImp imp = null;
    private final SecureRandom random = new SecureRandom();
    private byte[] expectedAnswer;

    private FscEncryptApiImp() {
    }

    public static synchronized FscEncryptApiImp getInstance() {
        if (imp == null) {
            imp = new FscEncryptApiImp();
        }
        return imp;
    }

    @Override
    public synchronized byte[] getEncrypted() {
        return newChallenge(new byte[0]);
    }

    @Override
    public synchronized byte[] getBeaconEncrypted(String mac, String pin) {
        // A null pin adds nothing, so getBeaconEncrypted(mac, null) expects the answer for the MAC
        // alone.
        return newChallenge((mac + (pin == null ? "" : pin)).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public synchronized boolean verifyEncrypted(byte[] reply) {
        // False before any challenge or for a null reply; isEqual also rejects any reply whose
        // length is not 16 bytes.
        return expectedAnswer != null && reply != null && MessageDigest.isEqual(expectedAnswer, reply);
    }

    private byte[] newChallenge(byte[] bound) {
        byte[] challenge = new byte[CHALLENGE_SIZE];
        random.nextBytes(challenge);
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(challenge);
            sha256.update(bound);
            expectedAnswer = Arrays.copyOf(sha256.digest(), ANSWER_SIZE);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        return challenge;
    }
}
