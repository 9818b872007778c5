/*
 * Receives the current page's name and data as strings.
 */
package com.velnelia.opalyer.antiaddictionkit.util;

public interface AntiAddictionPageCallback {
    void currentPage(final String pageName, final String pageData);
}
