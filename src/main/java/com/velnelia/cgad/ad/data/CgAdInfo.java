/*
 * Contract for ad data objects that each report an ad type string.
 */
package com.velnelia.cgad.ad.data;

public interface CgAdInfo {
    String getAdType();
}
