package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 游戏横屏注册界面
 * <p>
 */

public class LandRegisterActivity extends AntiAddictionRegisterActivity {
}
