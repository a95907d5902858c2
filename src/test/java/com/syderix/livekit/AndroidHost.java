package com.syderix.livekit;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import backend.Backend;
import keystore.AndroidKeyStore;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/**
 * The host's part under Robolectric, for the tests and the start: the backend stand-in and the
 * keystore stand-in in place, the app launched as the launcher does, its service created, started,
 * bound and destroyed as Android does, the main looper run, and speech put into the microphone.
 */
final class AndroidHost {
    static Backend backend;
    static ServiceController<VoiceService> service;
    private static ActivityController<MainActivity> launched;
    static final Speech speech = new Speech();
    private static final Set<ServiceConnection> connected = new HashSet<>();
    private static int startId;

    private AndroidHost() {}

    static Backend setUp() throws Exception {
        AndroidKeyStore.install();
        backend = Backend.start();
        backend.reset();
        service = null;
        connected.clear();
        speech.clear();
        PageLog.scripts.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1_000, 0));
        ShadowAudioRecord.setSource(speech);
        // Android tells a client nothing when it unbinds itself.
        shadowOf(RuntimeEnvironment.getApplication()).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                android.Manifest.permission.RECORD_AUDIO, android.Manifest.permission.POST_NOTIFICATIONS);
        return backend;
    }

    /** Ends the app as its process's end would, once its service's work has stopped. */
    static void tearDown() {
        if (launched != null) launched.pause().stop().destroy();
        launched = null;
        if (service == null) return;
        kotlinx.coroutines.Job work = service.get().getScope().getCoroutineContext().get(kotlinx.coroutines.Job.Key);
        service.destroy();
        service = null;
        waitFor("the service's work to end", work::isCompleted);
    }

    /** A relaunch ends the activity launched before, as its task's end would. */
    static ActivityController<MainActivity> launch() {
        if (launched != null) launched.pause().stop().destroy();
        Application app = RuntimeEnvironment.getApplication();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, MainActivity.class.getName());
        launched = Robolectric.buildActivity(MainActivity.class, launcher).setup();
        pump();
        return launched;
    }

    /** Runs the main looper and does what Android does with the app's service requests. */
    static void pump() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowApplication shadow = shadowOf(app);
        ComponentName component = new ComponentName(app, VoiceService.class);
        for (boolean work = true; work; ) {
            shadowOf(Looper.getMainLooper()).idle();
            work = false;
            for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
                // Bindings are recorded as starts too; they start nothing.
                if (intent.getAction() == null) continue;
                work = true;
                if (service == null) {
                    if (intent.getAction().endsWith(".STOP")) continue;
                    service = Robolectric.buildService(VoiceService.class, intent).create();
                }
                service.withIntent(intent).startCommand(0, ++startId);
            }
            List<ServiceConnection> bound = new ArrayList<>(shadow.getBoundServiceConnections());
            bound.removeAll(shadow.getUnboundServiceConnections());
            connected.retainAll(bound);
            boolean stopped = shadow.getNextStoppedService() != null;
            if (service != null && (stopped || shadowOf(service.get()).isStoppedBySelf())) {
                service.destroy();
                service = null;
                for (ServiceConnection connection : connected) connection.onServiceDisconnected(component);
                connected.clear();
                work = true;
            }
            if (service == null) continue;
            for (ServiceConnection connection : bound) {
                if (connected.add(connection)) {
                    connection.onServiceConnected(component, service.get().onBind(null));
                    work = true;
                }
            }
        }
    }

    /** Pumps until the condition holds; fails after ten seconds. */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            pump();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("waited in vain for " + what + "; the page was told " + PageLog.scripts);
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /**
     * Moves the clock on in half seconds, giving background work time to answer between steps,
     * until the condition holds or the limit has passed.
     */
    static void advanceUntil(long limitMillis, BooleanSupplier condition) {
        for (long passed = 0; passed < limitMillis && !condition.getAsBoolean(); passed += 500) {
            advance(500);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Moves the main looper's clock on, running what falls due. */
    static void advance(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        pump();
    }

    static String lastPage() {
        return PageLog.scripts.isEmpty() ? "" : PageLog.scripts.get(PageLog.scripts.size() - 1);
    }

    /** The last state text that reached the page through jarvisNativeState or jarvisShow. */
    static String pageState() {
        for (int i = PageLog.scripts.size() - 1; i >= 0; i--) {
            String script = PageLog.scripts.get(i);
            if (script.contains("jarvisNativeState(") || script.contains("jarvisShow(")) return script;
        }
        return "";
    }

    static boolean pageSaw(String text) {
        return PageLog.scripts.stream().anyMatch(script -> script.contains(text));
    }

    /** What the screen shows, one view a line. */
    static String screen(View view) {
        StringBuilder out = new StringBuilder();
        describe(view, out);
        return out.toString();
    }

    private static void describe(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof EditText) out.append("[").append(((EditText) view).getHint()).append(": ")
                .append(((EditText) view).getText()).append("]\n");
        else if (view instanceof Button) out.append("(").append(((Button) view).getText()).append(")\n");
        else if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            out.append(((TextView) view).getText()).append("\n");
        else if (view instanceof WebView) out.append("Página ").append(((WebView) view).getUrl())
                .append(": ").append(pageState()).append("\n");
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) describe(((ViewGroup) view).getChildAt(i), out);
    }

    /** The microphone's sound: each utterance as a line of text, read by the speech stand-in. */
    static final class Speech implements ShadowAudioRecord.AudioRecordSource {
        private final ArrayDeque<Byte> pending = new ArrayDeque<>();

        synchronized void say(String utterance) {
            for (byte b : (utterance + "\n").getBytes(StandardCharsets.UTF_8)) pending.add(b);
        }

        synchronized boolean heard() { return pending.isEmpty(); }

        synchronized void clear() { pending.clear(); }

        @Override public synchronized int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
            int n = 0;
            while (n < size && !pending.isEmpty()) data[offset + n++] = pending.poll();
            return n;
        }
    }

    /** Keeps every script the app hands to a WebView, so a check can read what the page was told. */
    @Implements(WebView.class)
    public static class PageLog extends ShadowWebView {
        static final List<String> scripts = new java.util.concurrent.CopyOnWriteArrayList<>();

        @Implementation @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            super.evaluateJavascript(script, callback);
        }
    }
}
