/*
 * JUnit rule that starts a StandInServer on a free port, registers AdRoutes on it, and points the
 * SDK at it through a system property before each test. It clears the SDK's static state, runs
 * CgInitContentProvider as app start would, and sets app id, secret, lib name and a newly
 * generated RSA public key. After each test it stops the server and clears the property. Tests
 * call onlyAd to shape the ad list and await to wait on asynchronous results.
 */
package com.velnelia.cgad;

import static org.robolectric.Shadows.shadowOf;

import ad.sys.util.SpCache;
import android.os.Looper;
import com.velnelia.cgad.util.CgInitContentProvider;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.function.BooleanSupplier;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import standin.AdRoutes;
import standin.StandInServer;

/** Test rule: the ad stand-in on a free port with the SDK pointed at it, and the SDK set up as the app does. */
public class AdStandIn extends ExternalResource {
    public StandInServer server;
    public AdRoutes routes;
    /**
     * The private half stays here so tests can decrypt what the SDK encrypted with the public
     * half.
     */
    public KeyPair keys;

    @Override
    protected void before() throws Throwable {
        server = StandInServer.start(0);
        routes = AdRoutes.register(server);
        System.setProperty(StandInServer.BASE_URL_PROPERTY, server.baseUrl());
        // Statics outlive a test's application: start each test with a new SDK and preferences.
        CgAdSdk.instance = null;
        SpCache.prefs = null;
        // Order matters: the statics are cleared first, so this start-up and the configuration
        // below do not reuse a previous test's objects.
        Robolectric.setupContentProvider(CgInitContentProvider.class);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        // A 1024-bit key, so with PKCS#1 padding one encrypted block holds at most 128 - 11 = 117
        // bytes.
        generator.initialize(1024);
        keys = generator.generateKeyPair();
        // The public key goes in as Base64 text of its X.509 encoding.
        CgAdSdk.getInstance().getConfig().setAppId("app-1").setAppSecret("secret").setLibName("lib")
                .setPublicKey(Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
    }

    @Override
    protected void after() {
        server.stop();
        System.clearProperty(StandInServer.BASE_URL_PROPERTY);
    }

    /** The stand-in hands out just one ad, with this close rule, mute flag and time in seconds. */
    public void onlyAd(String closeType, String muteType, String overTime) {
        routes.ads.clear();
        // One ad with id 1, whose media URLs sit under this server's "media/" path.
        routes.ads.add(AdRoutes.ad(1, server.baseUrl() + "media/", "ad1", closeType, muteType, overTime));
    }

    /** Runs the main looper until the condition holds, for at most 5 s. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Checks right after each idle, so a condition met at once returns without sleeping. The
        // real 10 ms sleep lets server and network threads progress between rounds.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }
}
