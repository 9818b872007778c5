/*
 * Non-instantiable class whose static initializer calls Logger.init() when the class first loads.
 */
package com.tds.common.util;

import com.tds.common.log.Logger;

public final class Utils {

    static {
        Logger.init();
    }

    private Utils() {
    }
}
