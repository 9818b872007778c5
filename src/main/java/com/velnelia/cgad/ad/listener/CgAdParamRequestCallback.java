/*
 * Host-supplied callback that answers with a login status as an int.
 */
package com.velnelia.cgad.ad.listener;

public interface CgAdParamRequestCallback {
    int getLoginStatus();
}
