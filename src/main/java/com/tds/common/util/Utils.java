package com.tds.common.util;

import com.tds.common.log.Logger;

import java.util.HashMap;

/**
 * Not instantiable; loading the class runs Logger.init() once.
 */
public final class Utils {

    static {
        Logger.init();
        new HashMap<>();
    }

    private Utils() {
    }
}
