/*
 * Checks that reportData sends a start_game report carrying the gindex and game name set on
 * CgAntiAddiction, source platform 1 and a device id.
 */
package com.velnelia.opalyer.antiaddictionkit.v2.upload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.google.gson.JsonObject;
import com.velnelia.opalyer.antiaddictionkit.CgAntiAddiction;
import com.velnelia.opalyer.antiaddictionkit.KitTest;

import org.junit.Test;

public class DataReportManagerTest extends KitTest {

    @Test
    public void startGameIsReportedToTheService() {
        CgAntiAddiction.getInstance().setSourceGindex("878682").setGameName("围场风云");
        DataReportManager.INSTANCE.reportData(activity, "start_game");
        drain();
        JsonObject report = routes.reports.get(0);
        assertEquals("start_game", report.get("reportEvent").getAsString());
        assertEquals("878682", report.get("gindex").getAsString());
        assertEquals("围场风云", report.get("gname").getAsString());
        assertEquals(1, report.get("sourcePlatform").getAsInt());
        // The device id is only checked to be non-empty, since its value comes from the device.
        assertFalse(report.get("deviceId").getAsString().isEmpty());
    }
}
