/*
 * Builds and shows a single-button notice about the game's age suitability, with text from
 * CgAntiAddiction when set and a built-in notice otherwise. A static flag stops a second copy from
 * opening: show sets it, and AgeLimitTipResetFlag, attached as the dismiss listener only in build,
 * clears it. build therefore has to run before show, or the flag is never cleared again.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AgeLimitTipDialog extends BaseDialog {

    // keeps a second copy of the dialog from being shown while one is open
    static final AtomicBoolean dialogShowFlag = new AtomicBoolean(false);

    /**
     * Configures the dialog and returns this, so the call can be chained into show. Back and
     * outside touches cannot cancel it, so the user closes it with the button.
     */
    public final AgeLimitTipDialog build() {
        this.setTitle("适龄提示");

        String ageLimitTxt = CgAntiAddiction.getInstance().getAgeLimitTxt();
        String txt = "1.本游戏是一款推理类游戏，适用于年满12周岁及以上的用户，建议未成年人在家长的监护下使用游戏产品。\n" +
                "2.本游戏基于架空的世界观，不涉及真实历史和现实事件。\n" +
                "3.未成年用户可在每周五、周六、周日和法定节假日每日20时至21时进入游戏，其他时间无法登录。未满8周岁的用户不能充值。8周岁以上未满16周岁的用户，单次充值金额不得超过50元人民币，每月充值金额累计不得超过200元人民币。16周岁以上未满18周岁的用户，单次充值金额不得超过100元人民币，每月充值金额累计不得超过400元人民币。\n" +
                "4.本游戏以推理推进剧情为主，玩家通过观察收集线索，组合线索进行推理找出真相。有助于提升玩家的观察和逻辑推理能力。";

        this.setMessage(ageLimitTxt != null ? ageLimitTxt : txt);
        this.setSingle(true);
        this.setPositive("确定");
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dismiss();
            }

            @Override
            public void onNegtiveClick() {

            }
        });
        this.setDismissListener(AgeLimitTipResetFlag.INSTANCE);
        return this;
    }

    /**
     * The flag is set only after the dialog is shown; while it is true, every call from any
     * instance is ignored.
     */
    @Override
    public void show() {
        if (!dialogShowFlag.get()) {
            super.show();
            dialogShowFlag.set(true);
        }
    }

    public AgeLimitTipDialog(Context context) {
        super(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final AgeLimitTipDialog.Companion Companion = new AgeLimitTipDialog.Companion(null);
}
