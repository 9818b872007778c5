/*
 * Single shared ad-exit listener that ignores every callback; it is used as the ad SDK's default
 * home listener.
 */
package com.lanvilia.alone;

import cgsdk.ad.home.callback.listener.AdHomeListener;

final class NoOpAdHomeListener implements AdHomeListener {
    public static final NoOpAdHomeListener instance = new NoOpAdHomeListener();

    @Override
    public final void onAdExit(String adId, int time) {

    }
}
