package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 游戏横屏已登录界面
 * <p>
 */
public class LandHadLoginActivity extends AntiAddictionHadLoginActivity {
}
