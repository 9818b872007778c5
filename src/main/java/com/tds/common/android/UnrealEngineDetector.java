/*
 * Reports Unreal Engine presence by whether its game activity class can be loaded at runtime.
 */
package com.tds.common.android;

public class UnrealEngineDetector {

    //判断是否是虚幻
    public static boolean isUnrealEngine() {
        boolean isUnreal = true;
        try {
            //虚幻activity名字
            Class.forName("com.epicgames.ue4.GameActivity");
        } catch (ClassNotFoundException e) {
            isUnreal = false;
        }
        return isUnreal;
    }
}
