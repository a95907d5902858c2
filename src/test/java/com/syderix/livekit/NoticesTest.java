/*
 * Tests the notice cycle while the listening service runs from CallTest.listening: the backend
 * queues a notice, the app claims it, plays it on the page, remembers it and acks it. The helpers
 * move the Robolectric clock with advance and advanceUntil, and count the notice scripts in
 * PageLog to see when a notice starts playing. Other tests cover a retry a minute after a refused
 * claim, the notices switch in the info dialog with its dirty flag pushed later, and a call that
 * holds notices back.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.advance;
import static com.syderix.livekit.AndroidHost.backend;
import static com.syderix.livekit.AndroidHost.pageSaw;
import static com.syderix.livekit.AndroidHost.pageState;
import static com.syderix.livekit.AndroidHost.speech;
import static com.syderix.livekit.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.CheckBox;

import io.livekit.android.LiveKitServer;
import io.livekit.android.room.Room;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class NoticesTest {
    MainActivity activity;

    @Before public void setUp() throws Exception {
        AndroidHost.setUp();
        activity = CallTest.listening();
    }

    @After public void tearDown() { AndroidHost.tearDown(); }

    /** Moves the clock on until the next notice starts (polls come every five seconds), then plays it. */
    static void played(String id) throws Exception {
        // The count is taken before moving the clock; only a later rise in it counts as this
        // notice starting.
        long before = notices();
        AndroidHost.advanceUntil(150_000, () -> notices() > before);
        advance(1_000);
        // Backend errors while checking for the ack count as not acked yet, so the wait keeps
        // polling.
        waitFor("the ack", () -> { try { return backend.acked(id); } catch (Exception e) { return false; } });
    }

    /**
     * Counts every recorded page script that contains ("notice" right after an opening
     * parenthesis.
     */
    static long notices() { return AndroidHost.PageLog.scripts.stream().filter(s -> s.contains("(\"notice\"")).count(); }

    static boolean claimed(String id) {
        // Unlike played, a backend error here fails the test instead of reading as unclaimed.
        try { return backend.claims(id) > 0; } catch (Exception e) { throw new AssertionError(e); }
    }

    /**
     * Opens the info dialog through the bridge and returns its check boxes in layout order; the
     * tests use index 1 as the notices switch.
     */
    static List<CheckBox> switches(MainActivity activity) throws Exception {
        CallTest.bridge(activity, "info");
        AndroidHost.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return SessionTest.views(dialog.getWindow().getDecorView(), CheckBox.class);
    }

    @Test public void aQueuedNoticeIsClaimedPlayedRememberedAndAcked() throws Exception {
        String id = backend.queueNotice("El despliegue terminó");
        played(id);
        assertTrue(pageSaw("window.jarvisNativeState(\"notice\",\"El despliegue terminó\",false)"));
        waitFor("listening again", () -> pageState().contains("\"Di «Alexa»\""));
        // Two more five-second polls pass, and the claim count stays at 1, so a notice already
        // played is not claimed again.
        advance(5_000);
        advance(5_000);
        assertEquals(1, backend.claims(id));
        CallTest.wake();
    }

    @Test public void aFailedClaimLeavesListeningOnAndIsRetriedAMinuteLater() throws Exception {
        // The backend refuses claims until the fault is cleared; the clock advances only until the
        // first refusal is counted.
        backend.claimFault("refuse");
        String id = backend.queueNotice("Aviso pendiente");
        AndroidHost.advanceUntil(50_000, () -> backend.refused() > 0);
        backend.claimFault(null);
        // The refusal is answered before the app has handled it; wait, with the clock still, for its retry timer.
        waitFor("the retry's timer", () -> shadowOf(Looper.getMainLooper()).getLastScheduledTaskTime().toMillis()
                >= SystemClock.uptimeMillis() + 59_000);
        // Timing starts once the retry timer is at least 59 s ahead. The claim must land between
        // 59.5 s and 66 s later: a minute, plus at most one poll step of the clock.
        long failed = SystemClock.uptimeMillis();
        AndroidHost.advanceUntil(100_000, () -> claimed(id));
        long waited = SystemClock.uptimeMillis() - failed;
        assertTrue("retried after " + waited + " ms", waited >= 59_500 && waited < 66_000);
        // A refused claim must not stop listening.
        assertTrue(AndroidHost.service.get().wake.isRunning());
    }

    @Test public void theSwitchTurnsNoticesOffAndAnUnsyncedSwitchIsPushedBeforeTheNextClaim() throws Exception {
        switches(activity).get(1).setChecked(false);
        // Both conditions are needed: the server now has notices off, and the local dirty flag has
        // been cleared by that sync.
        waitFor("the server's preference", () -> !backend.noticesEnabled() && !CallTest.voicePrefs().getBoolean("notices_dirty", true));
        String id = backend.queueNotice("Nadie debe oírlo");
        // Two poll intervals pass with notices off, and the queued notice is never claimed.
        advance(5_000);
        advance(5_000);
        assertEquals(0, backend.claims(id));

        CallTest.bridge(activity, "stopListening");
        waitFor("the stop", () -> AndroidHost.service == null);
        List<CheckBox> controls = switches(activity);
        // With the service stopped, turning the switch on only marks it dirty; the server keeps
        // the old value.
        controls.get(1).setChecked(true);
        assertTrue(CallTest.voicePrefs().getBoolean("notices_dirty", false));
        assertFalse(backend.noticesEnabled());
        // Turning check box 0 off and on again must push the pending switch, after which the
        // notice queued earlier is played.
        controls.get(0).setChecked(false);
        controls.get(0).setChecked(true);
        waitFor("the pushed switch", () -> backend.noticesEnabled() && !CallTest.voicePrefs().getBoolean("notices_dirty", true));
        played(id);
    }

    @Test public void aCallHoldsNoticesBackAndAWakeTakesOverFromOne() throws Exception {
        Room room = CallTest.wake();
        // Queued during a call, the notice is not claimed within the next poll.
        String id = backend.queueNotice("Después de la llamada");
        advance(5_000);
        assertEquals(0, backend.claims(id));
        LiveKitServer.transcribe("cuelga");
        CallTest.ended(room);
        advance(5_000);
        waitFor("the notice", () -> pageSaw("\"Después de la llamada\""));
        // Saying the wake word while the notice plays starts a call, and the notice is left
        // unacked.
        speech.say("Alexa");
        waitFor("the call", () -> pageState().contains("Te escucho"));
        assertFalse(backend.acked(id));
        LiveKitServer.transcribe("adiós");
        // After the second call ends, the same notice must start again and be acked.
        played(id);
    }
}
