package com.velnelia.cgad.ad.listener;

/**
 * Result of watching an ad. Both pass the requestCode that openAdPage returned; failure also
 * passes a message.
 */
public interface CgAdWatchListener {
    void watchAdSuccess(String requestCode);

    void watchAdFail(String requestCode, String errorMessage);
}
