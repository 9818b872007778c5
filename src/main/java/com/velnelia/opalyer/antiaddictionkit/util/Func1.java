/*
 * Callback taking one value; downLoadFromUrl passes the saved File or null.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface Func1<T> extends Function {
    void call(T data);
}
