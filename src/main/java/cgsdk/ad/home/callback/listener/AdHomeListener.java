/*
 * A single-method callback; implementers get the ad's id as a string and the watched time as an
 * int.
 */
package cgsdk.ad.home.callback.listener;

/**
 * Told when the player leaves an ad with the home or recent-apps key: the ad's number and the time
 * watched so far, in milliseconds.
 */
public interface AdHomeListener {
    void onAdExit(String adId, int time);
}
