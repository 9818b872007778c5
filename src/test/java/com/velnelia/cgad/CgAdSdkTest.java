/*
 * Tests CgAdSdk against the AdStandIn rule. init sends an ad query whose auth parameter is
 * RSA-encrypted and stores the application number from the answer. A bad key fails before any
 * request, and an empty ad list or unreachable service fails through the init listener. openAdPage
 * picks the portrait or landscape play activity by orientation and fills its extras.
 */
package com.velnelia.cgad;

import static com.velnelia.cgad.AdStandIn.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ad.sys.net.AdPlayActivity;
import android.app.Application;
import android.content.Intent;
import com.velnelia.cgad.ad.listener.CgAdInitListener;
import com.velnelia.cgad.config.CgAdSdkConfig;
import com.velnelia.cgad.player.CgAdLandScapePlayActivity;
import com.velnelia.cgad.player.CgAdPortraitScapePlayActivity;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import javax.crypto.Cipher;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class CgAdSdkTest {
    @Rule
    public final AdStandIn standIn = new AdStandIn();
    /**
     * Entries are "success" or "fail " plus the message, checked by position in the order init
     * calls finished.
     */
    private final List<String> results = new ArrayList<>();

    /**
     * Sets the recording listener and returns the same config, so a test can chain more settings
     * after it.
     */
    private CgAdSdkConfig config() {
        return CgAdSdk.getInstance().getConfig().setCgAdInitListener(new CgAdInitListener() {
            @Override
            public void initSuccess() {
                results.add("success");
            }

            @Override
            public void initFail(String errorMessage) {
                results.add("fail " + errorMessage);
            }
        });
    }

    @Test
    public void initSendsEncryptedAuthAndStoresApplicationNumber() throws Exception {
        config();
        CgAdSdk.getInstance().init();
        // init answers asynchronously; await runs the main looper until the listener has fired.
        await(() -> !results.isEmpty());
        assertEquals(List.of("success"), results);
        // Stored from the service's answer; the failure test below shows it stays 0 when init
        // never succeeds.
        assertEquals(100, CgAdSdk.getInstance().getConfig().getAppNo());
        Map<String, String> query = standIn.routes.adQueries.get(0);
        assertEquals("app-1", query.get("appId"));
        assertEquals("android", query.get("platform_name"));
        // Decrypting with the rule's private key shows the SDK used the configured public key with
        // PKCS#1 padding.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.DECRYPT_MODE, standIn.keys.getPrivate());
        String auth = new String(cipher.doFinal(Base64.getDecoder().decode(query.get("auth"))), StandardCharsets.UTF_8);
        // Only the secret is checked, as a fragment of the decrypted JSON text.
        assertTrue(auth, auth.contains("\"appSecret\":\"secret\""));
    }

    @Test
    public void initFailsWithoutRequestOnBadKeyAndOnAnswerOrServiceFailure() throws Exception {
        // A key that cannot be decoded fails at once: results is checked without awaiting.
        config().setPublicKey("not a key");
        CgAdSdk.getInstance().init();
        assertEquals(List.of("fail init config error"), results);

        config().setPublicKey(Base64.getEncoder().encodeToString(standIn.keys.getPublic().getEncoded()));
        // An empty ad list turns an otherwise successful exchange into "fail no ad".
        standIn.routes.ads.clear();
        CgAdSdk.getInstance().init();
        await(() -> results.size() == 2);
        assertEquals("fail no ad", results.get(1));
        // Exactly one query, so the bad-key init sent none.
        assertEquals(1, standIn.routes.adQueries.size());

        // Nothing listens on loopback port 1, so the connection is refused and the exception's
        // text becomes the message.
        System.setProperty(StandInServer.BASE_URL_PROPERTY, "http://127.0.0.1:1/");
        CgAdSdk.getInstance().init();
        await(() -> results.size() == 3);
        assertTrue(results.get(2), results.get(2).startsWith("fail java.net.ConnectException"));
        // Still 0, because this test's fresh SDK never had a successful init.
        assertEquals(0, CgAdSdk.getInstance().getConfig().getAppNo());
    }

    @Test
    public void openAdPageStartsThePlayScreenOfTheOrientation() {
        Application app = RuntimeEnvironment.getApplication();
        // "7" becomes game index 7; the returned code is passed on to the activity as its request
        // code.
        String code = CgAdSdk.getInstance().openAdPage("7");
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CgAdPortraitScapePlayActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(code, intent.getStringExtra(AdPlayActivity.requestCodeExtraKey));
        assertEquals(7, intent.getIntExtra(AdPlayActivity.gameIndexExtraKey, -1));
        assertTrue(intent.getBooleanExtra(AdPlayActivity.fullScreenExtraKey, false));

        // "+land" switches the configuration to landscape, so the landscape play activity is
        // chosen.
        RuntimeEnvironment.setQualifiers("+land");
        CgAdSdk.getInstance().openAdPage("not a number");
        intent = shadowOf(app).getNextStartedActivity();
        assertEquals(CgAdLandScapePlayActivity.class.getName(), intent.getComponent().getClassName());
        // An index that is not a number leaves the extra out instead of failing the call.
        assertFalse(intent.hasExtra(AdPlayActivity.gameIndexExtraKey));
    }
}
