/*
 * Empty class with no fields or methods.
 */
package com.tds.common.util;

public class EmptyHolder {
}
