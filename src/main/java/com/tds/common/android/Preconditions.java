package com.tds.common.android;

import com.tds.common.log.Logger;

public class Preconditions {

    private static final Logger LOG = Logger.getInstance();

    /**
     * Ensures the truth of an expression involving null-ness by this method.
     *
     * @param reference an object reference
     * @param argument  the name of the argument, used in the exception message if the check fails
     */
    public static void checkNotNull(Object reference, String argument) {
        // Logged under "validate" before throwing, so the failure is recorded even if the caller
        // catches the exception.
        if (reference == null) {
            LOG.log("validate", "Argument '" + argument + "' can not be null");
            throw new NullPointerException("Argument '" + argument + "' can not be null");
        }
    }
}
