/*
 * Builds a one-button dialog with the fixed privacy text, and its only button dismisses it.
 */
package com.velnelia.opalyer.antiaddictionkit.dialog;

import android.content.Context;

/**
 * One-button privacy notice, opened from the "《隐私政策》" link of the login and register screens.
 */
public final class SecretTipDialog extends BaseDialog {

    public SecretTipDialog(Context context) {
        super(context);
    }

    public final SecretTipDialog build() {
        this.setTitle("隐私政策");
        this.setMessage("为了提供登录、实名认证和防沉迷服务，我们会收集您的账号、密码、姓名、身份证号和设备标识，"
                + "并发送到游戏的账号服务器。这些信息只用于账号登录、实名认证、防沉迷管理和游戏数据统计，"
                + "不会用于其他目的，也不会提供给第三方。您可以随时联系我们查询或删除您的信息。");
        // Single mode, with only the 确定 text set for the buttons.
        this.setSingle(true);
        this.setPositive("确定");
        this.setOnClickBottomListener(new OnClickBottomListener() {
            @Override
            public void onPositiveClick() {
                dismiss();
            }

            // Left empty; this dialog sets no negative button text and has nothing to do on that
            // action.
            @Override
            public void onNegtiveClick() {

            }
        });
        return this;
    }
}
