/*
 * Stateless callback, shared through INSTANCE, that clears AgeLimitTipDialog's static show flag
 * when run as the dialog's dismiss listener, so the next show call can open it again.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

final class AgeLimitTipResetFlag extends Lambda<Unit> implements Function0<Unit> {
    public static final AgeLimitTipResetFlag INSTANCE = new AgeLimitTipResetFlag();

    public final void resetShowFlag() {
        AgeLimitTipDialog.dialogShowFlag.set(false);
    }

    @Override
    public Unit invoke() {
        resetShowFlag();
        return Unit.INSTANCE;
    }

    AgeLimitTipResetFlag() {
        super(0);
    }
}
