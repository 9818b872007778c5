/*
 * Marker interface with no methods, extended by Func0 and Func1.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface Function {

}
