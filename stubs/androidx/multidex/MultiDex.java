// Stand-in for androidx.multidex's MultiDex: a JVM loads every class from one class path, so
// there is nothing to install.
package androidx.multidex;

import android.content.Context;

public final class MultiDex {
    private MultiDex() {
    }

    /**
     * Empty here; the library's install loads secondary dex files on older devices.
     */
    public static void install(Context context) {
    }
}
