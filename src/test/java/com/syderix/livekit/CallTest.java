/*
 * Exercises the listening service and the voice call it starts, with speech input and rooms
 * supplied through AndroidHost and LiveKitServer. listening signs in and waits until the page
 * shows the wake prompt and the service's wake detector is running. wake speaks the wake word and
 * returns the room the call joined. ended waits for that room's release and the page's return to
 * idle. Tests check which stops and notice choices persist in preferences and which inputs end or
 * refuse a call.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.backend;
import static com.syderix.livekit.AndroidHost.pageSaw;
import static com.syderix.livekit.AndroidHost.pageState;
import static com.syderix.livekit.AndroidHost.speech;
import static com.syderix.livekit.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;

import io.livekit.android.LiveKitServer;
import io.livekit.android.room.Room;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class CallTest {
    MainActivity activity;

    @Before public void setUp() throws Exception { AndroidHost.setUp(); }

    @After public void tearDown() { AndroidHost.tearDown(); }

    /**
     * Returns only when both the page prompt and the service's wake detector are ready, so a wake
     * word spoken afterwards can be heard.
     */
    static MainActivity listening() {
        MainActivity activity = SessionTest.signedIn();
        waitFor("listening for «Alexa»", () -> pageState().contains("\"Di «Alexa»\"") && AndroidHost.service.get().wake.isRunning());
        return activity;
    }

    /**
     * The room is taken only after the page reaches its listening state, so it is the room of this
     * call.
     */
    static Room wake() {
        speech.say("Alexa");
        waitFor("the call", () -> pageState().contains("Te escucho"));
        return LiveKitServer.getRoom();
    }

    /**
     * The preference file that holds explicit_stop and notices_enabled.
     */
    static SharedPreferences voicePrefs() {
        return SessionTest.app().getSharedPreferences("syderix-voice", Context.MODE_PRIVATE);
    }

    /**
     * Like the one-string bridge call in ArtifactsTest, but for bridge methods that take no
     * argument.
     */
    static void bridge(MainActivity activity, String method) throws Exception {
        Object bridge = shadowOf(SessionTest.web(activity)).getJavascriptInterface("NativeJarvis");
        bridge.getClass().getMethod(method).invoke(bridge);
        AndroidHost.pump();
    }

    /**
     * The page state ends in a false flag once no call is up; during a call the same flag reads
     * true.
     */
    static void ended(Room room) {
        waitFor("the call's end", () -> room.getReleased() && pageState().contains("Di «Alexa»") && pageState().endsWith(",false)"));
    }

    @Test public void theServiceRunsInTheForegroundAndEachStopIsKept() throws Exception {
        activity = listening();
        Notification shown = shadowOf(AndroidHost.service.get()).getLastForegroundNotification();
        // The first notification action stops listening: the service ends, explicit_stop is
        // stored, and a fresh launch keeps the service off and says so.
        assertEquals("Desactivar escucha", shown.actions[0].title.toString());
        assertTrue(AndroidHost.service.get().getSystemService(android.app.NotificationManager.class)
                .getActiveNotifications().length > 0);
        shown.actions[0].actionIntent.send();
        waitFor("the service's end", () -> AndroidHost.service == null);
        assertTrue(voicePrefs().getBoolean("explicit_stop", false));
        activity = AndroidHost.launch().get();
        waitFor("the kept stop", () -> pageState().contains("Escucha desactivada · Pulsa para reactivar"));
        assertNull(AndroidHost.service);

        // The page can restart listening, and stopping it from the page stores explicit_stop
        // again.
        bridge(activity, "connectNow");
        waitFor("listening again", () -> pageState().contains("Te escucho"));
        bridge(activity, "stopListening");
        waitFor("the page's stop", () -> AndroidHost.service == null && pageState().contains("\"Escucha desactivada\""));
        assertTrue(voicePrefs().getBoolean("explicit_stop", false));
    }

    @Test public void withoutTheMicrophoneThePromptIsAskedAndADenialSaysWhy() {
        shadowOf(SessionTest.app()).denyPermissions(Manifest.permission.RECORD_AUDIO);
        activity = SessionTest.signedIn();
        // Signing in without microphone permission must request it; the denial is fed back under
        // request code 200.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(200, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        waitFor("the denial", () -> pageState().contains("Permiso de micrófono necesario para escuchar «Alexa»"));
        assertNull(AndroidHost.service);
    }

    @Test public void alexaShowsTheBorderAndStartsACallWithAVoiceTokenAndTheMicrophone() {
        activity = listening();
        Room room = wake();
        org.robolectric.shadows.ShadowWindowManagerImpl windows =
                org.robolectric.shadow.api.Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
        // The border is found by simple class name among the views added through the window
        // manager.
        assertTrue(windows.getViews().stream().anyMatch(view -> view.getClass().getSimpleName().equals("BorderView")));
        assertEquals("wss://voice.example", room.getUrl());
        // The call must use the first voice token the backend issued.
        assertEquals(backend.voiceTokens().get(0), room.getToken());
        assertTrue(room.getLocalParticipant().getMicrophone());
        assertTrue(pageState().endsWith(",true)"));
    }

    @Test public void hangUpPhrasesEndTheCallAndAlexaWakesAgain() {
        activity = listening();
        Room first = wake();
        // Each hang-up phrase ends its call and the wake word then opens a new room; a phrase
        // without one leaves the third call up.
        LiveKitServer.transcribe("Adiós, Alexa");
        ended(first);
        Room second = wake();
        LiveKitServer.transcribe("cállate");
        ended(second);
        Room third = wake();
        LiveKitServer.transcribe("gracias por la ayuda");
        AndroidHost.pump();
        assertFalse(third.getReleased());
    }

    @Test public void voiceCommandsSwitchNoticesAndStopListening() {
        activity = listening();
        wake();
        LiveKitServer.transcribe("no me avises");
        // Each switch must land both in local preferences and at the backend; the getBoolean
        // defaults are the opposite of the expected value, so a missing key cannot pass the wait.
        waitFor("notices off", () -> !voicePrefs().getBoolean("notices_enabled", true) && !backend.noticesEnabled());
        LiveKitServer.transcribe("activa avisos");
        waitFor("notices on", () -> voicePrefs().getBoolean("notices_enabled", false) && backend.noticesEnabled());
        LiveKitServer.transcribe("desactiva escucha");
        waitFor("the stop", () -> AndroidHost.service == null);
        assertTrue(voicePrefs().getBoolean("explicit_stop", false));
    }

    @Test public void theAgentGoneFor20SecondsEndsTheCall() throws Exception {
        activity = listening();
        Room first = wake();
        LiveKitServer.transcribe("adiós");
        ended(first);
        bridge(activity, "connectNow");
        waitFor("the call", () -> pageState().contains("Te escucho"));
        Room room = LiveKitServer.getRoom();
        LiveKitServer.agentLeaves();
        // 19 s after the agent leaves the call is still up; 3 s more, 22 s in all, passes the
        // 20-second limit, and the watchdog releases the room.
        AndroidHost.advance(19_000);
        assertFalse(room.getReleased());
        AndroidHost.advance(3_000);
        waitFor("the watchdog", () -> room.getReleased() && pageSaw("El asistente no responde · Di «Alexa»"));
    }

    @Test public void aRefusedVoiceTokenSaysSoAndSignedOutListeningStops() {
        activity = listening();
        // A refused token keeps listening with a failure prompt; once sessions are revoked, the
        // next wake word stops the service and asks to sign in.
        backend.refuseVoiceTokens(true);
        speech.say("Alexa");
        waitFor("the failure", () -> pageState().contains("No se pudo conectar · Di «Alexa»"));
        backend.refuseVoiceTokens(false);
        backend.revokeSessions();
        speech.say("Alexa");
        waitFor("the stop", () -> pageSaw("Inicia sesión para activar voz y avisos privados.") && AndroidHost.service == null);
    }

    @Test public void thePageCallsAndHangsUp() throws Exception {
        activity = listening();
        bridge(activity, "connectNow");
        waitFor("the call", () -> pageState().contains("Te escucho"));
        Room room = LiveKitServer.getRoom();
        bridge(activity, "hangUp");
        ended(room);
    }

    @Test public void theConnectionDialogSwitchesTheMicrophoneStopsAndOpensTheOverlayPermission() throws Exception {
        activity = listening();
        // The info bridge method opens the connection dialog: its first checkbox switches wake
        // capture and its second spoken notices.
        bridge(activity, "info");
        AndroidHost.pump();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Alexa: Di «Alexa»"));
        java.util.List<CheckBox> boxes = SessionTest.views(dialog.getWindow().getDecorView(), CheckBox.class);
        assertEquals("Micrófono para «Alexa»", boxes.get(0).getText().toString());
        assertEquals("Avisos hablados", boxes.get(1).getText().toString());
        boxes.get(0).setChecked(false);
        waitFor("capture off", () -> !AndroidHost.service.get().wake.isRunning());
        speech.say("Alexa");
        AndroidHost.pump();
        // With capture off the wake word goes unheard; clear resets the speech record before
        // capture is switched back on.
        assertFalse(speech.heard());
        speech.clear();
        boxes.get(0).setChecked(true);
        waitFor("capture on", () -> AndroidHost.service.get().wake.isRunning());
        wake();

        // The negative button opens a second dialog whose positive button leads to the overlay
        // permission settings; the first dialog's neutral button then stops listening and stores
        // explicit_stop.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AndroidHost.pump();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AndroidHost.pump();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        waitFor("the stop", () -> AndroidHost.service == null);
        assertTrue(voicePrefs().getBoolean("explicit_stop", false));
    }

    @Test public void aPanelUrlOpensInACustomTabOnlyWhenAllowed() {
        activity = listening();
        wake();
        // Earlier launches are cleared so only panel launches are seen: the http URL opens
        // nothing, the https one opens as a VIEW intent with the same URL.
        shadowOf(activity).clearNextStartedActivities();
        LiveKitServer.sendData("panel", "http://assistant.example/hermes/".getBytes(StandardCharsets.UTF_8));
        AndroidHost.pump();
        assertNull(shadowOf(activity).getNextStartedActivity());
        LiveKitServer.sendData("panel", "https://assistant.example/hermes/p/1".getBytes(StandardCharsets.UTF_8));
        AndroidHost.pump();
        Intent tab = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals("https://assistant.example/hermes/p/1", tab.getDataString());
    }
}
