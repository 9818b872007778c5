/*
 * Subclass of V2LoginActivity that adds nothing to its behavior.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

public class V2LandLoginActivity extends V2LoginActivity{
}
