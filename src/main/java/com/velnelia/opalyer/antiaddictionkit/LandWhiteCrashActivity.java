package com.velnelia.opalyer.antiaddictionkit;

/**
 * 该界面用于程序内部错误时切换回原前台应用
 */
public class LandWhiteCrashActivity extends WhiteCrashActivity {
}
