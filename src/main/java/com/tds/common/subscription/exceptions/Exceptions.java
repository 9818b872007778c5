/*
 * A static helper that turns a collected list of errors into a single throw.
 */
package com.tds.common.subscription.exceptions;

import java.util.List;

public final class Exceptions {

    private Exceptions() {
    }

    /**
     * Does nothing for a null or empty list; rethrows a single unchecked error as is; otherwise
     * throws one RuntimeException carrying every error as suppressed.
     */
    public static void throwIfAny(List<Throwable> exceptions) {
        if (exceptions == null || exceptions.isEmpty()) {
            return;
        }
        // A single checked exception falls through and is wrapped too, since it cannot be rethrown
        // unchecked.
        if (exceptions.size() == 1) {
            Throwable t = exceptions.get(0);
            if (t instanceof RuntimeException) throw (RuntimeException) t;
            if (t instanceof Error) throw (Error) t;
        }
        // Example: two errors give the message "2 exception(s) occurred", with both attached as
        // suppressed in list order.
        RuntimeException composite = new RuntimeException(exceptions.size() + " exception(s) occurred");
        for (Throwable t : exceptions) {
            composite.addSuppressed(t);
        }
        throw composite;
    }
}
