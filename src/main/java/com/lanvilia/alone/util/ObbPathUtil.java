/*
 * Returns the app's OBB directory path plus "/res/", with a trailing slash for appending file
 * names; a null context returns null.
 */
package com.lanvilia.alone.util;

import android.content.Context;

import java.io.File;

public class ObbPathUtil {
    /**
     * 获取obb下的res目录路径
     */
    public static String getObbResPath(Context context) {
        if (context == null) {
            return null;
        }
        File obbDir = context.getObbDir();
        String obbPath = obbDir.getAbsolutePath();
        return obbPath + "/res/";
    }

}
