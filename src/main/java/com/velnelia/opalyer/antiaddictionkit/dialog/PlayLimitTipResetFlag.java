/*
 * Shared callback that clears PlayLimitTipDialog's static show flag when run as that dialog's
 * dismiss listener, so it can be shown again. INSTANCE is created once, when the class loads.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class PlayLimitTipResetFlag extends Lambda<Unit> implements Function0<Unit> {

    public static final PlayLimitTipResetFlag INSTANCE;

    public final void resetShowFlag() {
        PlayLimitTipDialog.dialogShowFlag.set(false);
    }

    @Override
    public Unit invoke() {
        resetShowFlag();
        return Unit.INSTANCE;
    }

    PlayLimitTipResetFlag() {
        super(0);
    }

    static {
        INSTANCE = new PlayLimitTipResetFlag();
    }
}
