package com.velnelia.cgad.ad.listener;

/**
 * Result of watching an ad. Success passes a jump address; failure passes an error code and a
 * message.
 */
public interface CgAdWatchListener {
    void watchAdSuccess(String jumpAddress);

    void watchAdFail(String errorCode, String errorMessage);
}
