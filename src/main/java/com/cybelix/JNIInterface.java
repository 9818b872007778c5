/*
 * Java entry points into a native library that handles GL resizing, rendering and template info;
 * the static block loads that library before any native method can be called.
 */
package com.cybelix;

public class JNIInterface {

    static {
        System.loadLibrary("jni_gles_lib");
    }

    public static native void resizeGL(int w, int h);

    public static native void renderGL();

    public static native String getTemplateInfo();
}
