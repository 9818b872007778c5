package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 游戏横屏登录界面
 * <p>
 */

public class LandLoginActivity extends AntiAddictionLoginActivity {
}
