/*
 * Callback with no arguments, used for the thread hand-offs in HttpUtil.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface Func0 extends Function {
    void call();
}
