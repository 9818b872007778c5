/*
 * Runs the ad play screen under Robolectric against the AdStandIn rule's server and drives the
 * main looper's clock. It checks the image and video layouts, the countdown and close button, the
 * watch listener's results, the home listener's throttling and the events reported to the service.
 * Every launch uses request code 42 and game index 3, and background work is waited for with
 * await.
 */
package ad.sys.net;

import static com.velnelia.cgad.AdStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import com.google.gson.JsonObject;
import com.velnelia.cgad.AdStandIn;
import com.velnelia.cgad.CgAdSdk;
import com.velnelia.cgad.ad.listener.CgAdWatchListener;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.TreeSet;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class AdPlayActivityTest {
    @Rule
    public final AdStandIn standIn = new AdStandIn();
    /**
     * Every watch listener call, as text, in the order received.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void listen() {
        // Registered on the SDK config before each test, so every launch reports into this list.
        CgAdSdk.getInstance().getConfig().setCgAdWatchListener(new CgAdWatchListener() {
            @Override
            public void watchAdSuccess(String requestCode) {
                results.add("success " + requestCode);
            }

            @Override
            public void watchAdFail(String requestCode, String msg) {
                results.add("fail " + requestCode + " " + msg);
            }
        });
    }

    private static AdPlayActivity launch() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CgAdPortraitScapePlayActivity.class)
                .putExtra(AdPlayActivity.requestCodeExtraKey, "42").putExtra(AdPlayActivity.gameIndexExtraKey, 3);
        return Robolectric.buildActivity(CgAdPortraitScapePlayActivity.class, intent).setup().get();
    }

    /**
     * Advances the paused main looper's clock and runs every task due in that span, which moves
     * the screen's countdown on.
     */
    private static void pass(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /**
     * Event names of all reports the server received; the TreeSet sorts them and drops repeats, so
     * the order of arrival from reporting threads does not matter.
     */
    private TreeSet<String> reportedEvents() {
        TreeSet<String> events = new TreeSet<>();
        for (JsonObject report : standIn.routes.reports) {
            events.add(report.getAsJsonObject("param").get("event").getAsString());
        }
        return events;
    }

    @Test
    public void playScreenShowsTheImageAdAndItsControlsWork() throws Exception {
        standIn.onlyAd("0", "1", "5");
        AdPlayActivity a = launch();
        // Waits for the image itself to load, not only for the screen to open.
        await(() -> a.downloadView.getVisibility() == View.VISIBLE && a.shadowView.getDrawable() != null);
        assertEquals(View.INVISIBLE, a.progressBar.getVisibility());
        assertTrue(a.soundView.isSelected());
        a.soundView.performClick();
        assertFalse(a.soundView.isSelected());
        pass(1);
        // After one second the countdown shows one digit, then "s | 关闭"; the actual text is the
        // failure message if it does not match.
        assertTrue(a.countdownView.getText().toString(), a.countdownView.getText().toString().matches("\\ds \\| 关闭"));
        // With this ad, tapping the countdown shows the close button at once.
        a.countdownView.performClick();
        assertEquals(View.VISIBLE, a.closeView.getVisibility());
        a.downloadView.performClick();
        // The download button opens the server's landing page in a new activity.
        assertEquals(standIn.server.baseUrl() + "media/landing.html", shadowOf(a).getNextStartedActivity().getDataString());
        a.closeView.performClick();
        assertTrue(a.isFinishing());
        // Reports are sent from new threads, so the test waits for the count instead of checking
        // at once.
        await(() -> reportedEvents().size() == 3);
        assertEquals("[click_ad, close_ad, play_ad]", reportedEvents().toString());
    }

    @Test
    public void videoAdPlaysOnceReadyMutedAsTheAdSays() throws Exception {
        standIn.onlyAd("0", "0", "15");
        String video = standIn.server.baseUrl() + "media/ad1.mp4";
        standIn.routes.ads.get(0).addProperty("videoVerticalUrl", video);
        // ShadowMediaPlayer plays only a source it has media info for; 8000 is the duration in ms
        // and 0 the preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video), new ShadowMediaPlayer.MediaInfo(8000, 0));
        AdPlayActivity a = launch();
        await(() -> a.player.isPlaying());
        // The screen takes its duration from the player, 8000 ms, and the play_ad report carries
        // the same number.
        assertEquals(8000, a.duration);
        // A left volume of 0 means playback started muted, which matches the sound button not
        // being selected.
        assertEquals(0f, shadowOf(a.player).getLeftVolume(), 0f);
        assertFalse(a.soundView.isSelected());
        // The cover stays visible until a second has passed, then it is hidden.
        assertEquals(View.VISIBLE, a.shadowView.getVisibility());
        pass(1);
        assertEquals(View.INVISIBLE, a.shadowView.getVisibility());
        await(() -> standIn.routes.reports.size() == 1);
        assertEquals(8000, standIn.routes.reports.get(0).getAsJsonObject("param").get("duration").getAsInt());
    }

    @Test
    public void finishingAfterTheCountdownRewardsAndEarlierFails() throws Exception {
        standIn.onlyAd("0", "1", "2");
        AdPlayActivity early = launch();
        // A set adDetail means the ad has loaded.
        await(() -> early.adDetail != null);
        // Leaving before the countdown ends makes the watch listener report a failure.
        early.onBackPressed();
        AdPlayActivity late = launch();
        await(() -> late.adDetail != null);
        // Three seconds on, this ad's countdown has run out and close is shown.
        pass(3);
        assertEquals(View.VISIBLE, late.closeView.getVisibility());
        late.closeView.performClick();
        // Both launches use request code 42, so the two entries are told apart only by their
        // order.
        assertEquals(List.of("fail 42 广告观看时长不足", "success 42"), results);
    }

    @Test
    public void homeAndRecentKeysTellTheHomeListenerAtMostOncePerTwoSeconds() throws Exception {
        List<String> exits = new ArrayList<>();
        // The listener receives the ad id and a time; only the id is recorded.
        CgAdSdk.getInstance().getConfig().setCgAdHomeListener((adId, time) -> exits.add(adId));
        standIn.onlyAd("1", "1", "15");
        AdPlayActivity a = launch();
        await(() -> a.adDetail != null);
        pass(2);
        // Two exit broadcasts at the same instant give one call, and one three seconds later gives
        // a second.
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        // Broadcasts are delivered through the main looper, so idle runs the receiver before the
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1"), exits);
        pass(3);
        a.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "recentapps"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("1", "1"), exits);
        // Three reports but only two names, because the TreeSet folds the two ad_home reports into
        // one.
        await(() -> standIn.routes.reports.size() == 3);
        assertEquals("[ad_home, play_ad]", reportedEvents().toString());
    }

    @Test
    public void adThatMustBeWatchedShowsCloseOnlyWhenTheCountdownEnds() throws Exception {
        standIn.onlyAd("1", "1", "3");
        AdPlayActivity a = launch();
        await(() -> a.adDetail != null);
        pass(1);
        // While this ad's countdown runs it shows only the digit and "s", and tapping it does not
        // reveal close.
        assertTrue(a.countdownView.getText().toString(), a.countdownView.getText().toString().matches("\\ds"));
        a.countdownView.performClick();
        assertEquals(View.INVISIBLE, a.closeView.getVisibility());
        // Once the countdown ends it is hidden and close appears.
        pass(3);
        assertEquals(View.INVISIBLE, a.countdownView.getVisibility());
        assertEquals(View.VISIBLE, a.closeView.getVisibility());
    }

    @Test
    public void loadFailuresEndTheScreenWithOneFailureEach() throws Exception {
        // An unusable public key ends the screen during launch, before any ad query reaches the
        // server.
        CgAdSdk.getInstance().getConfig().setPublicKey("not a key");
        assertTrue(launch().isFinishing());
        assertTrue(standIn.routes.adQueries.isEmpty());
        CgAdSdk.getInstance().getConfig().setPublicKey(Base64.getEncoder().encodeToString(standIn.keys.getPublic().getEncoded()));
        // Requests now go to port 1 on the loopback address, which is expected to refuse them.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        AdPlayActivity waits = launch();
        await(() -> ShadowToast.shownToastCount() == 1);
        assertEquals("没有获取到广告,即将返回", ShadowToast.getTextOfLatestToast());
        // Two seconds after the toast the screen has finished by itself.
        pass(2);
        assertTrue(waits.isFinishing());
        AdPlayActivity leaves = launch();
        await(() -> ShadowToast.shownToastCount() == 2);
        // Leaving during that wait reports the short-watch failure instead of the load failure.
        leaves.onBackPressed();
        pass(2);
        // One entry per launch, in launch order: the bad key, the unreachable server and the back
        // press.
        assertEquals(List.of("fail 42 广告观看时长不足", "fail 42 没有获取到广告,即将返回", "fail 42 广告观看时长不足"), results);
    }
}
