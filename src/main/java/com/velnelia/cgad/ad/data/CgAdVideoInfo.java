/*
 * Subtype of CgAdInfo that adds no methods, only a narrower type.
 */
package com.velnelia.cgad.ad.data;

public interface CgAdVideoInfo extends CgAdInfo{
}
