/*
 * Carries the two outcomes of a check: continue playing or exit.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface AntiAddictionCheckCallback {

    void continuePlay();

    void exit();
}
