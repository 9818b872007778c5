/*
 * Validates a password string against one fixed pattern.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

import java.util.regex.Pattern;

public final class StringUtil {

    public static final StringUtil INSTANCE = new StringUtil();

    // 4-16 characters, the first a letter or a digit
    private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9].{3,15}");

    private StringUtil() {
    }

    public final boolean checkPassword(String password) {
        // Null is rejected, and matches() needs the whole string to fit: "a1b" fails, as do "_abc"
        // and any 17-character string.
        return password != null && PASSWORD.matcher(password).matches();
    }
}
