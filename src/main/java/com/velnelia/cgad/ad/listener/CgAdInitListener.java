/*
 * Reports how init ended: initSuccess carries no data, and initFail carries an error message.
 */
package com.velnelia.cgad.ad.listener;

public interface CgAdInitListener {
    void initSuccess();

    void initFail(String errorMessage);
}
