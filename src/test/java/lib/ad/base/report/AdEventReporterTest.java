/*
 * Tests AdEventReporter against the server that the AdStandIn rule sets up. A report must carry
 * app, user and device parameters, and an upload that fails must be kept by DailyReadLimit and
 * sent again at the next CgAdSdk init. Uploads finish on other threads, so each test polls with
 * await until the server or the kept list shows the expected state.
 */
package lib.ad.base.report;

import static com.velnelia.cgad.AdStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import ad.sys.util.DailyReadLimit;
import com.google.gson.JsonObject;
import com.velnelia.cgad.AdStandIn;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.data.CgAdDetail;
import com.velnelia.cgad.ad.data.CgAdUploadParam;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdEventReporterTest {
    @Rule
    public final AdStandIn standIn = new AdStandIn();

    @Test
    public void reportSendsTheEventWithAppUserAndDeviceParams() throws Exception {
        CgAdSdk.getInstance().getConfig().setAppNo(100);
        CgAdDetail detail = new CgAdDetail();
        detail.setAdvertisingNo(2);
        // The arguments become the JSON below: "click_ad", the detail's advertising number 2,
        // watched 4000 and duration 15000 go into param, and gindex 3 goes into user_param.
        AdEventReporter.report("click_ad", 3, detail, 4000, 15000);
        await(() -> standIn.routes.reports.size() == 1);
        JsonObject report = standIn.routes.reports.get(0);
        assertEquals("app-1", report.get("appId").getAsString());
        assertEquals("{\"event\":\"click_ad\",\"advertisingNo\":2,\"applicationNo\":100,\"watchedTime\":4000,\"duration\":15000}",
                report.get("param").toString());
        assertEquals("{\"gindex\":3,\"platform_name\":\"android\"}", report.get("user_param").toString());
        JsonObject system = report.getAsJsonObject("system_param");
        assertEquals("Android", system.get("$os").getAsString());
        assertEquals("lib", system.get("$lib").getAsString());
        // $is_first_day is 1 in this fresh test app.
        assertEquals(1, system.get("$is_first_day").getAsInt());
        // A successful upload leaves nothing kept for resending.
        assertNull(DailyReadLimit.getUploadParams());
    }

    @Test
    public void aFailedUploadIsKeptAndSentAgainAtTheNextInit() throws Exception {
        DailyReadLimit.recordRead();
        // Nothing normally listens on port 1 of the loopback address, so this upload fails.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        AdEventReporter.report("play_ad", 3, null, 0, 0);
        await(() -> DailyReadLimit.getUploadParams().size() == 1);
        List<CgAdUploadParam> kept = DailyReadLimit.getUploadParams();
        assertEquals("play_ad", kept.get(0).getParam().event);

        // Points back at the working server before init, which sends what was kept.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, standIn.server.baseUrl());
        CgAdSdk.getInstance().init();
        // Passes only once the report has arrived and the kept list is empty.
        await(() -> standIn.routes.reports.size() == 1 && DailyReadLimit.getUploadParams().isEmpty());
        assertEquals("play_ad", standIn.routes.reports.get(0).getAsJsonObject("param").get("event").getAsString());
    }
}
