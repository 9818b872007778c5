/*
 * Sets AdPlayActivity's inherited landscape flag to false before its onCreate runs.
 */
package com.velnelia.cgad.player;

import ad.sys.net.AdPlayActivity;

import android.os.Bundle;

public class CgAdPortraitScapePlayActivity extends AdPlayActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        landscape = false;
        super.onCreate(savedInstanceState);
    }

}
