/*
 * Shows the play-time notice for accounts under the anti-addiction system, and its single button
 * tells the CgAntiAddiction callback to continue play or exit. build reads once from DateUtil
 * whether play is allowed, and that one value decides the message, the button label and the
 * action. As in AgeLimitTipDialog, a static flag set in show and cleared by PlayLimitTipResetFlag
 * on dismiss keeps only one copy open.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;

import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.util.DateUtil;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.concurrent.atomic.AtomicBoolean;

public final class PlayLimitTipDialog extends BaseDialog {

    // keeps a second copy of the dialog from being shown while one is open
    static final AtomicBoolean dialogShowFlag = new AtomicBoolean(false);

    public final PlayLimitTipDialog build() {
        // Read once: if the allowed time starts or ends while the dialog is open, the click still
        // follows this value.
        final boolean canPlay = DateUtil.INSTANCE.canPlay();
        this.setTitle("提示");
        this.setMessage(canPlay ? "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务。" : "您目前为未成年人账号，已被纳入防沉迷系统。根据国家新闻出版署发布《关于进一步严格管理切实防止未成年人沉迷网络游戏的通知》，每周五、周六、周日和法定节假日每日20时至21时向未成年人提供1小时网络游戏服务，其他时间段本游戏将无法为未成年人用户提供游戏服务。");
        this.setSingle(true);
        this.setPositive(canPlay ? "确定" : "退出游戏");
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);
        this.setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                // The dialog is dismissed before the game continues or exits.
                dismiss();
                if (canPlay) {
                    CgAntiAddiction.getInstance().getCallback().continuePlay();
                } else {
                    CgAntiAddiction.getInstance().getCallback().exit();
                }
            }

            @Override
            public void onNegtiveClick() {

            }
        });
        this.setDismissListener(PlayLimitTipResetFlag.INSTANCE);
        return this;
    }

    @Override
    public void show() {
        if (!dialogShowFlag.get()) {
            super.show();
            dialogShowFlag.set(true);
        }
    }

    public PlayLimitTipDialog(Context context) {
        super(context);
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(DefaultConstructorMarker marker) {
            this();
        }
    }

    public static final PlayLimitTipDialog.Companion Companion = new PlayLimitTipDialog.Companion(null);
}
