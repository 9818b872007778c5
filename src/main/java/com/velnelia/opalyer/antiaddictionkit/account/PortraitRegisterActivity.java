package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 竖屏注册界面
 * <p>
 */

public class PortraitRegisterActivity extends AntiAddictionRegisterActivity {
}
