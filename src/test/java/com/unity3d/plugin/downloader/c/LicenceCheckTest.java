/*
 * Tests the checker along its real path. checkAccess registers a check and posts its timeout, the
 * answer reaches the callback only when the main looper runs, and the check leaves j.i either way.
 * Verdicts are collected in order, so each test sees exactly how many callbacks fired. HeldServer
 * keeps the listener instead of answering, which lets a test answer late or not at all.
 */
package com.unity3d.plugin.downloader.c;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.LicensingServerStandIn;

/** A licence check started through the checker, its answer handed on by ResponseRunnable. */
@RunWith(RobolectricTestRunner.class)
public class LicenceCheckTest {

    private final List<String> verdicts = new ArrayList<>();
    private final d callback = new d() {
        public void allow() { verdicts.add("licensed"); }
        public void dontAllow() { verdicts.add("not licensed"); }
        public void applicationError(int errorCode) { verdicts.add("error " + errorCode); }
    };

    /** A server that keeps the listener and answers only when told. */
    private static class HeldServer implements e {
        /**
         * Only the latest listener is kept; a second checkAccess replaces it.
         */
        k listener;
        public void checkLicense(k listener) { this.listener = listener; }
    }

    private static void idle(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
    }

    @Test
    public void standInRefusalReachesCallbackAndEndsCheck() {
        j checker = new j(null, new LicensingServerStandIn());
        checker.checkAccess(callback);
        // The verdict cannot have arrived yet, because verifyLicense only posts it to the looper.
        assertEquals(1, checker.i.size());

        // Duration.ZERO runs only tasks already due: the posted answer runs, but the 10 s timeout
        // does not.
        idle(Duration.ZERO);

        assertEquals(List.of("not licensed"), verdicts);
        assertTrue(checker.i.isEmpty());
        // A further TIMEOUT_MS of looper time would fire the timeout if it were still posted; the
        // list must not change.
        idle(Duration.ofMillis(j.TIMEOUT_MS)); // its timeout was cleared
        assertEquals(List.of("not licensed"), verdicts);
    }

    @Test
    public void silentServerEndsInTimeoutErrorAndLateAnswerIsIgnored() {
        HeldServer server = new HeldServer();
        j checker = new j(null, server);
        checker.checkAccess(callback);

        // Advancing exactly TIMEOUT_MS makes the delayed timeout due.
        idle(Duration.ofMillis(j.TIMEOUT_MS));
        assertEquals(List.of("error " + l.ERROR_TIMEOUT), verdicts);
        assertTrue(checker.i.isEmpty());

        // The late answer is posted as usual. The unchanged list that follows shows it is dropped
        // once the timeout has ended the check.
        server.listener.verifyLicense(e.NOT_LICENSED, null, null);
        idle(Duration.ZERO);
        assertEquals(List.of("error " + l.ERROR_TIMEOUT), verdicts);
    }

    @Test
    public void unverifiedLicensedAnswerIsRefusedAndServerErrorReported() throws Exception {
        // A public key whose private half nobody has: no answer can be signed for it.
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                new RSAPublicKeySpec(BigInteger.ONE.shiftLeft(1024).add(BigInteger.valueOf(15)), BigInteger.valueOf(65537)));
        HeldServer server = new HeldServer();
        j checker = new j(key, server);

        checker.checkAccess(callback);
        // A signature that cannot verify against this key. Although the code is LICENSED, l must
        // answer dontAllow.
        server.listener.verifyLicense(e.LICENSED, "0|0|tw.com.lansarix.vdartsgame", "AAAA");
        // The second checkAccess replaces HeldServer's listener, so the next answer belongs to the
        // second check. 257 is neither LICENSED nor NOT_LICENSED, so it reaches applicationError.
        checker.checkAccess(callback);
        server.listener.verifyLicense(257, null, null);
        // Both answers were posted in order, so one idle delivers them in that order.
        idle(Duration.ZERO);

        assertEquals(List.of("not licensed", "error 257"), verdicts);
        assertTrue(checker.i.isEmpty());
    }
}
