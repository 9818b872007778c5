/*
 * Portrait login screen; inherits every login behaviour and adds no members.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.account;

public class V2PortraitLoginActivity extends V2LoginActivity {

}
