/*
 * Unit tests of rules that need no activity or backend: VoiceState's generations and flags, its
 * start check and agent watchdog, the Notices revision counter, Receipt's remember-then-ack order,
 * and the phrase matchers WakeMatcher, CallPhrase, MainActivity.isHangUp and PanelTarget. Each
 * case calls a rule directly and checks its answer.
 */
package com.syderix.livekit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the listening service and the call rest on. */
@RunWith(RobolectricTestRunner.class)
public class VoiceRulesTest {

    /**
     * Trace: a notice takes a generation, and a call then replaces it, so finishing the old notice
     * fails. After hangUp, a connect for the call's generation opens nothing. A new notice
     * finishes once, and a second finish fails. After stop, neither a call nor a notice can start.
     */
    @Test public void tokensOfAnEarlierTakeNeverMoveALaterOne() {
        VoiceState voice = new VoiceState();
        assertTrue(voice.startNotice());
        long notice = voice.generation();
        assertTrue(voice.startCall());
        assertFalse("the call took over the notice", voice.finishNotice(notice, true));
        long call = voice.generation();
        voice.hangUp();
        assertFalse("a late connect opens nothing", voice.connected(call));
        assertTrue(voice.startNotice());
        long next = voice.generation();
        assertTrue(voice.finishNotice(next, true));
        assertFalse("finishes only once", voice.finishNotice(next, true));
        voice.stop();
        voice.hangUp();
        assertTrue(voice.isStopped());
        assertFalse(voice.startCall());
        assertFalse(voice.startNotice());
    }

    /**
     * A requested call blocks wake and notices until it starts, and a connected call refuses a
     * second one. With the microphone off, a request no longer blocks wake, and neither capture
     * nor a call is allowed.
     */
    @Test public void aRequestedCallOrAnOffMicrophoneHoldsWakeAndNoticesBack() {
        VoiceState voice = new VoiceState();
        voice.requestCall();
        assertFalse(voice.wakeAllowed());
        assertFalse(voice.acceptsNotice(voice.generation()));
        assertTrue(voice.startCall());
        assertTrue(voice.connected());
        assertFalse("no second call over the first", voice.startCall());
        voice.hangUp();
        voice.setMicEnabled(false);
        voice.requestCall();
        assertTrue(voice.wakeAllowed());
        assertFalse(voice.mayCapture());
        assertFalse(voice.startCall());
    }

    /**
     * Cases: equal generations 7 and 7 without a stop are taken; 6 against 7, the stop flag set,
     * or -1 on both sides are refused.
     */
    @Test public void aStartIsTakenOnlyForTheStoredGenerationWithoutAnExplicitStop() {
        assertTrue(VoiceState.acceptsStart(7, 7, false));
        assertFalse(VoiceState.acceptsStart(6, 7, false));
        assertFalse(VoiceState.acceptsStart(7, 7, true));
        assertFalse(VoiceState.acceptsStart(-1, -1, false));
        assertTrue(VoiceState.needsMicrophoneType(true, false));
        assertFalse(VoiceState.needsMicrophoneType(false, false));
    }

    /**
     * Trace: observing before arm never fires. Armed at 1000, it fires at 21000 but not at 20999,
     * and firing disarms it. Re-armed at 0, a present agent at 10000 and absence at 15000 make
     * 34999 too early. A clock that reads 14000 restarts the timing, so the watchdog fires at
     * 34000 and not at 33999.
     */
    @Test public void theAgentWatchdogFiresAfterTwentySecondsOfAbsenceOnly() {
        VoiceState.AgentWatchdog watchdog = new VoiceState.AgentWatchdog();
        assertFalse(watchdog.observe(false, 50_000));
        watchdog.arm(1_000);
        assertFalse(watchdog.observe(false, 20_999));
        assertTrue(watchdog.observe(false, 21_000));
        assertFalse("firing disarms", watchdog.observe(false, 90_000));
        watchdog.arm(0);
        assertFalse(watchdog.observe(true, 10_000));
        assertFalse(watchdog.observe(false, 15_000));
        assertFalse(watchdog.observe(false, 34_999));
        assertFalse("a clock gone back restarts the timing", watchdog.observe(false, 14_000));
        assertFalse(watchdog.observe(false, 33_999));
        assertTrue(watchdog.observe(false, 34_000));
        assertTrue(VoiceState.AgentWatchdog.isAgent("agent-voice"));
        assertFalse(VoiceState.AgentWatchdog.isAgent("user-agent-"));
    }

    /**
     * Case and punctuation are ignored, but any extra word breaks the match. finalizedUtterance
     * keeps only the words flagged true, so hola que tal becomes hola tal.
     */
    @Test public void phrasesMatchWholeAfterNormalizing() {
        assertTrue(VoiceState.isStopListening("¡Desactiva, escucha!"));
        assertFalse(VoiceState.isStopListening("desactiva la escucha"));
        assertEquals(-1, VoiceState.noticePreference("No me avises."));
        assertEquals(1, VoiceState.noticePreference("Activa avisos"));
        assertEquals(0, VoiceState.noticePreference("no me avises nunca"));
        assertEquals("hola tal", VoiceState.finalizedUtterance(Arrays.asList("hola", "que", "tal"), Arrays.asList(true, false, true)));

        WakeMatcher wake = new WakeMatcher();
        assertEquals("pon música", wake.strip("Oye Alexa, pon música"));
        assertTrue(wake.isWake("¿Aleja?"));
        assertEquals("pon música", wake.strip("Oye, Alexa, pon música"));
        assertFalse(wake.isWake("No, no, no, que no eres Alexa"));
        assertFalse(wake.isWake("Alexandra"));

        assertTrue(CallPhrase.isStop("Alexa, cállate"));
        assertTrue(CallPhrase.isStop("Cállate, por favor"));
        assertTrue(CallPhrase.isStop("cuelga ya"));
        assertFalse(CallPhrase.isStop("cállate de una vez"));
        assertFalse(CallPhrase.isStop("ya termina"));

        assertTrue(MainActivity.isHangUp("¡Apágate, Alexa!"));
        assertTrue(MainActivity.isHangUp("apaga la luz"));
        assertTrue(MainActivity.isHangUp("Alexa, adiós"));
        assertFalse(MainActivity.isHangUp("apaga la luz del salón"));
        assertFalse(MainActivity.isHangUp("adiós amigo alexa"));
    }

    /**
     * Cases allowed: https on the two hosts, with or without an explicit port 443. Cases refused:
     * user info, port 8443, a longer host that only starts with an allowed one, and a scheme other
     * than https.
     */
    @Test public void panelTargetsAreHttpsOnTheHostsTheAppAlreadyOpens() {
        assertTrue(PanelTarget.allowed("https://code.example/proyecto"));
        assertTrue(PanelTarget.allowed("https://assistant.example:443/hermes/"));
        assertFalse(PanelTarget.allowed("https://ana@assistant.example/"));
        assertFalse(PanelTarget.allowed("https://assistant.example:8443/"));
        assertFalse(PanelTarget.allowed("https://assistant.example.otro.example/"));
        assertFalse(PanelTarget.allowed("intent://assistant.example/"));
    }

    /**
     * Two changes raise the revision twice, so syncing the first revision leaves the switch dirty;
     * syncing the current revision clears it.
     */
    @Test public void noticesStayDirtyUntilTheirLatestRevisionIsSynced() {
        VoiceState.Notices notices = new VoiceState.Notices(true, false);
        notices.setEnabled(false);
        long first = notices.revision();
        notices.setEnabled(false);
        notices.synced(first);
        assertTrue(notices.dirty());
        notices.synced(notices.revision());
        assertFalse(notices.dirty());
        assertTrue(notices.serverEnabled());
    }

    @Test public void aReceiptIsRememberedBeforeItIsAckedAndKeptWhenAStepFails() throws Exception {
        List<String> steps = new ArrayList<>();
        String[] stored = {"earlier"};
        boolean[] failing = {true};
        // The fake store records each step and, while failing is set, throws from both remember
        // and ack.
        VoiceState.Receipt.Store<String> store = new VoiceState.Receipt.Store<String>() {
            public String played() { return stored[0]; }
            public void remember(String key) throws Exception {
                if (failing[0]) throw new Exception("disk");
                steps.add("remember " + key); stored[0] = key;
            }
            public void ack(String key) throws Exception {
                if (failing[0]) throw new Exception("net");
                steps.add("ack " + key);
            }
            public void clear() { steps.add("clear"); stored[0] = null; }
        };
        VoiceState.Receipt<String> receipt = new VoiceState.Receipt<>();
        receipt.completed("n1");
        // The first flush must throw because remembering fails; after that, the completed key must
        // still be flushed, in the order remember, ack, clear.
        try { receipt.flush(store); fail(); } catch (Exception expected) { }
        failing[0] = false;
        receipt.flush(store);
        assertEquals(Arrays.asList("remember n1", "ack n1", "clear"), steps);
        assertNull(stored[0]);
    }
}
