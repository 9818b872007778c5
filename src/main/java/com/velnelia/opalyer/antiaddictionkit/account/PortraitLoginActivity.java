package com.velnelia.opalyer.antiaddictionkit.account;

/**
 * 竖屏登录界面
 * <p>
 */

public class PortraitLoginActivity extends AntiAddictionLoginActivity {

}
