package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 游戏竖屏已登录界面
 * <p>
 */

public class PortraitHadLoginActivity extends AntiAddictionHadLoginActivity {
}
