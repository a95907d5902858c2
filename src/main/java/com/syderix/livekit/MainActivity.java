/*
 * Hosts a full-screen WebView that shows a bundled UI page and links it to a bound VoiceService
 * and an artifact polling loop. At startup a stored signed-in flag picks between a native login
 * form and the page. The page is shown while the session is checked on a single background
 * executor, and a result is applied on the main thread only if its login attempt is still current.
 * Voice start-up goes through a stop flag and a request generation counter in shared preferences,
 * runtime permission prompts, and a retry loop that waits for a stopping service. The page calls
 * back through a JavaScript bridge whose handlers post to the main thread, and native state is
 * pushed into the page with evaluateJavascript. While the activity is visible and authenticated,
 * artifact state is polled and either forwarded to the page or opened in a native browser or
 * player screen.
 */
package com.syderix.livekit;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.browser.customtabs.CustomTabsIntent;
import androidx.webkit.WebViewAssetLoader;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class MainActivity extends Activity {
    /**
     * onPageFinished compares URLs against this exactly, so only a finished load of this page
     * replays native state and restarts polling.
     */
    private static final String PAGE =
            "https://appassets.androidplatform.net/assets/ui/index.html";
    /**
     * Opened in a custom tab by openInBrowser. In the project login dialog, a finished load of
     * exactly this URL starts session verification.
     */
    private static final String HERMES =
            "https://assistant.example/hermes/";
    /**
     * Request codes routed back through onRequestPermissionsResult and onActivityResult. The
     * native artifact screens use 203, which is next to these.
     */
    private static final int MIC = 200;
    private static final int NOTIFICATIONS = 201;
    private static final int PICK_ARTIFACT = 202;

    /**
     * Set to null in onDestroy, so callbacks that are posted or run later check for null before
     * touching it.
     */
    private WebView web;
    /**
     * Results from executors, threads and bridge calls are posted here, so all activity state and
     * WebView calls happen on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private SharedPreferences prefs;
    /**
     * begin hands out an attempt id, and a login or session-check reply is applied only while
     * current(id) holds. logout and onDestroy cancel it, so late replies are dropped.
     */
    private final VoiceState.LoginAttempt loginAttempt =
            new VoiceState.LoginAttempt();
    /**
     * A single thread, so session checks, logins and server logouts run one at a time in the order
     * they are submitted.
     */
    private final ExecutorService loginIO =
            Executors.newSingleThreadExecutor();
    /**
     * Set first in onDestroy. Every posted callback checks it before touching views or the
     * service.
     */
    private boolean destroyed;
    private boolean hermesView;
    /**
     * Blocks re-entry into startVoice while a permission request or the notification rationale
     * dialog is open.
     */
    private boolean permissionPending;
    /**
     * Set when a permission result arrives while the activity is hidden, so onResume resumes the
     * start instead.
     */
    private boolean permissionResume;
    /**
     * Set only after the server confirms the session. The "signed_in" preference is just the local
     * flag that is checked first.
     */
    private boolean remoteAuthenticated;
    private ArtifactClient artifactClient;
    /**
     * Two threads, so an upload or action can run while a state poll is in flight.
     */
    private ExecutorService artifactIO;
    /**
     * Guards pollArtifact so at most one state fetch is outstanding.
     */
    private volatile boolean artifactBusy;
    private volatile boolean artifactOverlayActive;
    /**
     * Volatile because the bridge's isConnected reads it on the WebView's JavaScript thread.
     */
    private volatile boolean connected;
    /**
     * -1 means no start request is active. Otherwise it holds the generation written to
     * preferences and sent to the service with START, CALL and MIC intents.
     */
    private long requestGeneration = -1;
    /**
     * Key of the native screen already launched, "player:" or "browser:" plus the artifact id, so
     * repeated polls do not reopen it.
     */
    private String nativeArtifactId;
    /**
     * Id of the active artifact from the last poll. uploadArtifact sends files to it.
     */
    private String artifactActiveId;
    /**
     * Last state JSON pushed to the page. Setting it to null forces the next poll to push again
     * even if nothing changed.
     */
    private String artifactLastJson;
    /**
     * Reschedules itself every second only while all four conditions hold. Once any fails, the
     * chain stops and startArtifactPolling has to restart it.
     */
    private final Runnable artifactPoll = new Runnable() {
        @Override public void run() {
            if (!destroyed && visible && remoteAuthenticated && web != null) {
                pollArtifact();
                handler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * Last voice state and text, cached so onPageFinished can replay them into a freshly loaded
     * page.
     */
    private String nativeState = "idle";
    private String nativeText = "Escucha desactivada";
    private final ActivationBorder activationBorder = new ActivationBorder();
    /**
     * Arms one automatic, non-interactive start in onResume. It is re-armed when authentication
     * completes while the activity is hidden.
     */
    private boolean initialVoice = true;
    private boolean visible;
    /**
     * bound: bindService succeeded. pendingCall: place a call once the service is attached.
     * startPending: a start intent or retry is in flight. requestedCall: the last start asked for
     * a call, and is reused when the connection finds the service stopped.
     */
    private boolean bound, pendingCall, startPending, requestedCall;
    /**
     * Kept so cancelStartRequest can remove the delayed retry from the handler.
     */
    private Runnable startRetry;
    /**
     * Counts 100 ms waits for a stopping service. It is reset whenever a new request generation
     * begins.
     */
    private int teardownRetries;
    private VoiceService voice;
    private NoticeClient noticeClient;
    /**
     * The open project login dialog. While it is non-null a second dialog is refused, and stale
     * callbacks compare against it to detect that their dialog is gone.
     */
    private AlertDialog projectLogin;

    /**
     * Builds a locked-down WebView, wires asset serving and navigation rules, and sets up clients
     * and executors. It then shows the login form, or loads the page and confirms the session in
     * the background.
     */
    @SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        web = new WebView(this);
        WebSettings settings = web.getSettings();
        // JavaScript and DOM storage are needed by the UI page. Media may autoplay without a user
        // gesture so the page can play audio it receives.
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setTextZoom(100);
        // File and content URLs are refused, mixed content is blocked and scripts cannot open
        // windows. Local files reach the page only through the asset loader.
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        web.setBackgroundColor(0xff071022);
        // Exposed to every page this WebView loads. Bridge methods run on the WebView's JavaScript
        // thread, which is why most of them post to the handler.
        web.addJavascriptInterface(new Bridge(), "NativeJarvis");
        // Maps /assets/ on the fixed appassets host to APK assets, so the bundled UI loads from an
        // https origin.
        final WebViewAssetLoader assets = new WebViewAssetLoader.Builder()
                .addPathHandler("/assets/",
                        new WebViewAssetLoader.AssetsPathHandler(this)).build();
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(
                    WebView view, WebResourceRequest request) {
                // The loader returns null for URLs outside its mapping, which lets the WebView
                // fetch them normally.
                return assets.shouldInterceptRequest(request.getUrl());
            }

            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Only navigation within the asset host stays in this WebView. Any other link is
                // cancelled here and handed to openExternalArtifact, which opens only https links
                // with a host and no user info.
                if ("https".equals(target.getScheme()) &&
                        "appassets.androidplatform.net".equals(target.getHost()))
                    return false;
                openExternalArtifact(target.toString());
                return true;
            }

            @Override public void onPageFinished(WebView view, String url) {
                // hermesView is worked out from the URL text. Pages containing "/hermes" get the
                // swipe-back script instead of a native state replay.
                hermesView = url != null && url.contains("/hermes");
                if (hermesView) injectHermesSwipe();
                else if (PAGE.equals(url))
                    nativeState(nativeState, nativeText, connected);
                // Restarting on every finished load of the page keeps polling alive after reloads
                // triggered by goVoice or login.
                if (PAGE.equals(url)) startArtifactPolling();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // Camera and microphone requests from pages are denied; voice capture is done natively
            // by the service.
            @Override public void onPermissionRequest(
                    PermissionRequest request) { request.deny(); }
        });
        CookieManager cookies = CookieManager.getInstance();
        cookies.setAcceptCookie(true);
        // Third-party cookies are allowed so session cookies set in this WebView can be read by
        // CookieManager for the project requests.
        cookies.setAcceptThirdPartyCookies(web, true);

        prefs = getSharedPreferences("syderix-session", MODE_PRIVATE);
        noticeClient = new NoticeClient(getApplicationContext());
        artifactClient = new ArtifactClient(noticeClient);
        artifactIO = Executors.newFixedThreadPool(2);
        setContentView(web);
        // No local sign-in flag: show the form, and skip both the page load and the server check.
        if (!prefs.getBoolean("signed_in", false)) { showLogin(); return; }
        // The page loads at once while the server check runs, so the UI appears before the reply
        // arrives.
        web.loadUrl(PAGE);
        final long attempt = loginAttempt.begin();
        loginIO.execute(() -> {
            final boolean authenticated = noticeClient.authenticated();
            handler.post(() -> {
                // Drops the reply if the activity is gone or a later login or logout has
                // superseded this attempt.
                if (destroyed || !loginAttempt.current(attempt)) return;
                // The server rejected the session. Clear the local flag and stop voice so nothing
                // keeps running signed out, then return to the form.
                if (!authenticated) {
                    remoteAuthenticated = false;
                    prefs.edit().putBoolean("signed_in", false).apply();
                    stopVoice();
                    showLogin();
                } else {
                    remoteAuthenticated = true;
                    // When hidden, the start is deferred by re-arming initialVoice for onResume.
                    if (visible) { startVoice(false, false); startArtifactPolling(); }
                    else initialVoice = true;
                }
            });
        });
    }

    /**
     * Drives the voice service toward running. interactive marks a user action that may override
     * an explicit stop; callAfterLogin asks for a call once the service runs. The method returns
     * early at several gates and is re-entered later from permission results, the retry runnable,
     * onResume or the service connection. Each gate records pendingCall and the generation so that
     * re-entry can finish.
     */
    private void startVoice(boolean interactive, boolean callAfterLogin) {
        if (!visible || destroyed || !remoteAuthenticated ||
                !prefs.getBoolean("signed_in", false)) return;
        final SharedPreferences voicePrefs =
                getSharedPreferences("syderix-voice", MODE_PRIVATE);
        // Automatic starts respect the explicit stop persisted by stopVoice; only a user action
        // clears it.
        if (!interactive
                && voicePrefs.getBoolean("explicit_stop", false)) {
            nativeState("idle", "Escucha desactivada · Pulsa para reactivar", false);
            return;
        }
        // A new generation is opened only when none is active or the user overrides a stop.
        // Example: stored 4 becomes 5 in memory and on disk, with explicit_stop cleared. A later
        // stopVoice writes 6, so work tagged 5 no longer matches. commit writes synchronously
        // before the intent is sent.
        if (requestGeneration < 0
                || (interactive && voicePrefs.getBoolean("explicit_stop", false))) {
            teardownRetries = 0;
            requestGeneration = voicePrefs.getLong("request_generation", 0) + 1;
            voicePrefs.edit()
                    .putLong("request_generation", requestGeneration)
                    .putBoolean("explicit_stop", false)
                    .commit();
        }
        // ORed in so a call requested earlier is not lost when a plain start comes later.
        pendingCall |= callAfterLogin;
        // Only one permission flow or start runs at a time. The call request is already saved in
        // pendingCall for when it finishes.
        if (permissionPending || startPending) return;
        // Recording permission is requested only if the microphone preference is on.
        if (voicePrefs.getBoolean("mic_enabled", true)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            permissionPending = true;
            requestPermissions(
                    new String[] {Manifest.permission.RECORD_AUDIO}, MIC);
            return;
        }
        // The notification rationale is offered once, because the flag is stored before the dialog
        // shows. Both a granted and a denied NOTIFICATIONS result continue the start in
        // onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED
                && !voicePrefs.getBoolean("notifications_requested", false)) {
            voicePrefs.edit().putBoolean("notifications_requested", true).apply();
            permissionPending = true;
            new AlertDialog.Builder(this)
                    .setTitle("Escucha en segundo plano")
                    .setMessage("IA-RVIS escucha «Alexa» en este teléfono y mantiene llamadas con pantalla apagada. Consume batería. Permite notificaciones para ver el estado y desactivar escucha.")
                    .setPositiveButton("Continuar", (dialog, which) -> requestPermissions(
                            new String[] {Manifest.permission.POST_NOTIFICATIONS },
                            NOTIFICATIONS))
                    .setOnCancelListener(dialog -> {
                        // Cancelling releases the gate and drops the call request, but does not
                        // restart voice.
                        permissionPending = false;
                        pendingCall = false;
                    })
                    .show();
            return;
        }
        // The attached service has stopped. While it is still tearing down, retry every 100 ms up
        // to 50 times (about 5 seconds). Once it has fully stopped, drop the old binding so a
        // fresh start binds again.
        if (voice != null && voice.isStopped()) {
            if (voice.isStopping()) {
                teardownRetries++;
                if (teardownRetries > 50) {
                    pendingCall = false;
                    cancelStartRequest();
                    nativeState("idle", "Audio todavía cerrándose. Pulsa para reintentar.", false);
                    return;
                }
                startPending = true;
                // The retry is tied to the generation it was scheduled under. It restarts only if
                // the in-memory generation is unchanged and VoiceState.acceptsStart accepts it
                // against the stored generation and stop flag.
                final long generation = requestGeneration;
                startRetry = () -> {
                    startRetry = null;
                    startPending = false;
                    if (requestGeneration == generation
                            && VoiceState.acceptsStart(
                                    generation,
                                    voicePrefs.getLong("request_generation", 0),
                                    voicePrefs.getBoolean("explicit_stop", false))) {
                        startVoice(false, pendingCall);
                    }
                };
                handler.postDelayed(startRetry, 100);
                return;
            }
            detachVoice();
        }
        try {
            // With a binding, a wanted call is sent at once as CALL and pendingCall is cleared.
            // Without one, START is sent and pendingCall stays set, so onServiceConnected calls
            // connectNow after binding.
            boolean wantsCall = pendingCall;
            requestedCall = wantsCall;
            boolean bindExists = voice != null;
            pendingCall = wantsCall && !bindExists;
            startPending = true;
            Intent intent = new Intent(this, VoiceService.class)
                    .setAction((wantsCall && bindExists) ? "com.syderix.livekit.CALL"
                            : "com.syderix.livekit.START")
                    .putExtra("request_generation", requestGeneration);
            // Throws when Android refuses a foreground start; the catch below resets the start
            // state and informs the page.
            startForegroundService(intent);
            // Flags 0 means the bind does not create the service; startForegroundService above
            // does that.
            if (!bound) bound = bindService(
                    new Intent(this, VoiceService.class), connection, 0);
            // Already attached means no connection callback will come, so the in-flight flag is
            // cleared here; otherwise onServiceConnected clears it.
            if (voice != null) startPending = false;
            // A failed bind is handled like a blocked start, through the catch.
            if (!bound) throw new IllegalStateException("servicio no disponible");
        } catch (Exception blocked) {
            startPending = false;
            pendingCall = false;
            nativeState("idle",
                    "Android no permitió iniciar escucha. Inténtalo con la aplicación abierta.",
                    false);
        }
    }

    /**
     * Clears the activation and panel callbacks and the state callback before dropping the
     * reference. It unbinds only when bound, since unbinding a connection that is not registered
     * throws.
     */
    private void detachVoice() {
        closeActivation();
        if (voice != null) voice.setCallback(null);
        voice = null;
        if (bound) { unbindService(connection); bound = false; }
    }

    /**
     * User-initiated stop. It clears pending flags and any retry, then persists explicit_stop and
     * bumps the stored generation so retries and starts tagged with an older generation are
     * refused. It stops the attached service directly, otherwise sends STOP, and falls back to
     * stopService when Android blocks startService.
     */
    private void stopVoice() {
        pendingCall = false;
        permissionPending = false;
        permissionResume = false;
        cancelStartRequest();
        SharedPreferences voicePrefs =
                getSharedPreferences("syderix-voice", MODE_PRIVATE);
        voicePrefs.edit()
                .putBoolean("explicit_stop", true)
                .putLong("request_generation",
                        voicePrefs.getLong("request_generation", 0) + 1)
                .commit();
        if (voice != null) voice.stopVoice();
        else try {
                startService(new Intent(this, VoiceService.class)
                        .setAction("com.syderix.livekit.STOP"));
        } catch (IllegalStateException blocked) {
                stopService(new Intent(this, VoiceService.class));
            }
        detachVoice();
        nativeState("idle", "Escucha desactivada", false);
    }

    /**
     * Resetting the generation to -1 makes the next startVoice open a new generation.
     */
    private void cancelStartRequest() {
        if (startRetry != null) handler.removeCallbacks(startRetry);
        startRetry = null;
        startPending = false;
        requestGeneration = -1;
    }

    /**
     * Activation and panel callbacks are installed only while visible and not destroyed, and are
     * cleared otherwise, so the service cannot drive UI on a hidden activity.
     */
    private void updateActivationCallback() {
        if (voice != null) {
            voice.setActivationCallback(visible && !destroyed
                    ? this::showActivation : null);
        }
        if (voice != null) {
            voice.setPanelCallback(visible && !destroyed
                    ? this::openPanelTarget : null);
        }
    }

    /**
     * May be invoked off the main thread. Visibility and PanelTarget.allowed are checked on the
     * main thread before the URL opens in a custom tab.
     */
    private void openPanelTarget(String url) {
        handler.post(() -> {
            if (visible && !destroyed && PanelTarget.allowed(url)) {
                try {
                    new CustomTabsIntent.Builder().setShowTitle(true).build()
                            .launchUrl(this, Uri.parse(url));
                } catch (Exception blocked) {
                    show("idle", "No pude abrir el proyecto.");
                }
            }
        });
    }

    /**
     * Posted so the border is shown on the main thread, and only if still visible when the post
     * runs.
     */
    private void showActivation() {
        handler.post(() -> {
            if (visible && !destroyed) activationBorder.show(this);
        });
    }

    private void closeActivation() {
        if (voice != null) voice.setActivationCallback(null);
        if (voice != null) voice.setPanelCallback(null);
        activationBorder.close();
    }

    /**
     * Explains the optional overlay border, then opens the overlay permission screen for this
     * package. A failure to open it is reported to the page.
     */
    private void requestBorderPermission() {
        new AlertDialog.Builder(this)
                .setTitle("Borde azul")
                .setMessage("Opcional: permite mostrar un borde azul al activar una llamada sobre otras aplicaciones. Si lo deniegas, la voz sigue funcionando y el borde aparece solo con IA-RVIS visible. No enciende ni desbloquea la pantalla.")
                .setPositiveButton("Configurar", (dialog, which) -> {
                    try {
                        startActivity(new Intent(
                                Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                                Uri.parse("package:" + getPackageName())));
                    } catch (Exception blocked) {
                        show("idle", "No pude abrir el permiso de borde azul.");
                    }
                })
                .setNegativeButton("Cancelar", null)
                .show();
    }

    /**
     * Toggling commits the preference together with notices_dirty, and also pushes the value
     * straight to the service when it is attached.
     */
    private CheckBox noticesControl() {
        CheckBox notices = new CheckBox(this);
        notices.setText("Avisos hablados");
        notices.setChecked(getSharedPreferences("syderix-voice", MODE_PRIVATE)
                .getBoolean("notices_enabled", true));
        notices.setOnCheckedChangeListener((button, enabled) -> {
                    getSharedPreferences("syderix-voice", MODE_PRIVATE)
                            .edit()
                            .putBoolean("notices_enabled", enabled)
                            .putBoolean("notices_dirty", true)
                            .commit();
                    if (voice != null) voice.setNoticesEnabled(enabled);
                });
        return notices;
    }

    /**
     * Initial state comes from mic_enabled, defaulting to on; changes go through setMicEnabled.
     */
    private CheckBox micControl() {
        CheckBox microphone = new CheckBox(this);
        microphone.setText("Micrófono para «Alexa»");
        microphone.setChecked(getSharedPreferences("syderix-voice", MODE_PRIVATE)
                .getBoolean("mic_enabled", true));
        microphone.setOnCheckedChangeListener(
                (button, enabled) -> setMicEnabled(enabled));
        return microphone;
    }

    private LinearLayout voiceControls() {
        LinearLayout controls = new LinearLayout(this);
        controls.setOrientation(LinearLayout.VERTICAL);
        controls.addView(micControl());
        controls.addView(noticesControl());
        return controls;
    }

    /**
     * Commits the preference first. A running service gets a MIC intent tagged with the active
     * generation, or a direct binder call if Android blocks startService. When the service is not
     * running, enabling counts as a user start, and disabling only saves the preference.
     */
    private void setMicEnabled(boolean enabled) {
        getSharedPreferences("syderix-voice", MODE_PRIVATE)
                .edit().putBoolean("mic_enabled", enabled).commit();
        if (voice != null && !voice.isStopped()) {
            Intent update = new Intent(this, VoiceService.class)
                    .setAction("com.syderix.livekit.MIC")
                    .putExtra("mic_enabled", enabled);
            if (requestGeneration >= 0)
                update.putExtra(
                        "request_generation", requestGeneration);
            try { startService(update); }
            catch (IllegalStateException blocked) { voice.setMicEnabled(enabled); }
        } else if (enabled) startVoice(true, false);
    }

    /**
     * onServiceConnected: a persisted explicit stop wins even for a late connection, so the
     * service is stopped and the binding dropped. The bound check skips connections that arrive
     * after detachVoice. A stopped service is restarted only when a start request is active and
     * the activity is visible.
     */
    private final ServiceConnection connection = new ServiceConnection() {
        @Override public void onServiceConnected(
                ComponentName name, IBinder binder) {
            VoiceService bound = ((VoiceService.LocalBinder) binder).getService();
            if (getSharedPreferences("syderix-voice", MODE_PRIVATE)
                    .getBoolean("explicit_stop", false)) {
                bound.stopVoice();
                if (MainActivity.this.bound) detachVoice();
                return;
            }
            if (destroyed || !MainActivity.this.bound) return;
            voice = bound;
            startPending = false;
            if (voice.isStopped()) {
                if (requestGeneration >= 0 && visible)
                    startVoice(false, requestedCall);
                else nativeState("idle",
                        "Escucha desactivada · Pulsa para reactivar", false);
                return;
            }
            // From here on, service state changes flow into the page through nativeState.
            voice.setCallback((state, text, on) ->
                    nativeState(state, text, on));
            updateActivationCallback();
            // A pending call is placed only when visible; otherwise it stays pending for a later
            // start.
            if (pendingCall && visible) {
                pendingCall = false;
                voice.connectNow();
            }
        }

        // Only the reference is cleared. The binding stays registered and Android reconnects it if
        // the service comes back, so bound is left unchanged.
        @Override public void onServiceDisconnected(ComponentName name) {
            voice = null;
            connected = false;
            nativeState("idle", "Servicio de voz detenido", false);
        }
    };

    /**
     * Caches the state at once so a page reload can replay it, then posts the script.
     * JSONObject.quote turns each text into an escaped JavaScript string literal, and the
     * existence check makes a page without jarvisNativeState ignore the call.
     */
    private void nativeState(String state, String text, boolean callOn) {
        nativeState = state;
        nativeText = text;
        connected = callOn;
        handler.post(() -> {
            if (!destroyed && web != null) {
                web.evaluateJavascript("window.jarvisNativeState&&"
                        + "window.jarvisNativeState("
                        + JSONObject.quote(state) + ","
                        + JSONObject.quote(text) + "," + callOn + ")", null);
            }
        });
    }

    /**
     * Replaces the content view with a native form. The WebView stays alive and is put back on
     * success.
     */
    private void showLogin() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(70, 200, 70, 40);
        box.setBackgroundColor(0xff071022);

        TextView title = new TextView(this);
        title.setText("IA-RVIS");
        title.setTextSize(30);
        title.setTextColor(0xffedf8ff);
        title.setGravity(Gravity.CENTER);
        box.addView(title);

        TextView organization = new TextView(this);
        organization.setText("Personas | Inteligencia");
        organization.setTextSize(13);
        organization.setTextColor(0xff39d9ff);
        organization.setGravity(Gravity.CENTER);
        box.addView(organization);

        final EditText email = new EditText(this);
        email.setHint("Correo electrónico");
        email.setSingleLine(true);
        email.setTextColor(0xffedf8ff);
        email.setHintTextColor(0xff9fb4cc);
        email.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        box.addView(email);

        final EditText password = new EditText(this);
        password.setHint("Contraseña");
        password.setSingleLine(true);
        password.setTextColor(0xffedf8ff);
        password.setHintTextColor(0xff9fb4cc);
        password.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_PASSWORD);
        box.addView(password);

        final TextView error = new TextView(this);
        error.setTextColor(0xffffafbb);
        error.setGravity(Gravity.CENTER);
        box.addView(error);

        final Button enter = new Button(this);
        enter.setText("Entrar a IA-RVIS");
        enter.setAllCaps(false);
        box.addView(enter);

        enter.setOnClickListener(view -> {
            String cleanEmail = email.getText().toString().trim();
            final char[] cleanPassword =
                    password.getText().toString().toCharArray();
            // Email: trimmed, 1 to 254 characters, contains "@", no whitespace or control
            // characters. Password: 1 to 1024 characters. On rejection the char copy is zeroed
            // before returning.
            if (cleanEmail.isEmpty() || cleanEmail.length() > 254
                    || !cleanEmail.contains("@")
                    || cleanPassword.length == 0
                    || cleanPassword.length > 1024
                    || cleanEmail.matches(".*[\\s\\p{Cntrl}].*")) {
                java.util.Arrays.fill(cleanPassword, '\0');
                error.setText("Revisa correo y contraseña.");
                return;
            }
            enter.setEnabled(false);
            // The field is cleared before the request, and the char array is zeroed in the finally
            // block whatever login does.
            password.setText("");
            // Starting a new attempt makes replies to earlier attempts stale.
            final long attempt = loginAttempt.begin();
            loginIO.execute(() -> {
                boolean ok = true;
                try {
                    noticeClient.login(cleanEmail, cleanPassword);
                } catch (Exception failed) {
                    ok = false;
                } finally {
                    java.util.Arrays.fill(cleanPassword, '\0');
                }
                final boolean loggedIn = ok;
                handler.post(() -> {
                    if (destroyed || !loginAttempt.current(attempt)) return;
                    enter.setEnabled(true);
                    if (!loggedIn) {
                        error.setText("No pude iniciar sesión. Revisa los datos y la conexión.");
                    } else {
                        // On success the session counts as server-confirmed. The page, polling and
                        // an interactive voice start follow; when hidden, initialVoice defers the
                        // start to onResume.
                        remoteAuthenticated = true;
                        prefs.edit().putBoolean("signed_in", true).apply();
                        setContentView(web);
                        web.loadUrl(PAGE);
                        startArtifactPolling();
                        startVoice(true, false);
                        if (!visible) initialVoice = true;
                    }
                });
            });
        });
        setContentView(box);
    }

    /**
     * Order matters. The project dialog and login attempts are cancelled first so late replies are
     * dropped. Then polling stops and the artifact cache clears, the flag is cleared and voice
     * stopped, and the server logout is queued on loginIO behind earlier work. The page is blanked
     * and the form shown.
     */
    private void logout() {
        if (projectLogin != null) projectLogin.dismiss();
        loginAttempt.cancel();
        remoteAuthenticated = false;
        stopArtifactPolling();
        artifactLastJson = null;
        artifactActiveId = null;
        artifactOverlayActive = false;
        prefs.edit().putBoolean("signed_in", false).apply();
        stopVoice();
        detachVoice();
        loginIO.execute(() -> {
            try { noticeClient.logout(); } catch (Exception ignored) {}
        });
        if (web != null) web.loadUrl("about:blank");
        showLogin();
    }

    /**
     * Unlike nativeState this does not cache anything. Errors from the script call are swallowed.
     */
    private void show(String state, String text) {
        if (web == null) return;
        handler.post(() -> {
            if (web != null && !destroyed) {
                try {
                    web.evaluateJavascript(
                        "window.jarvisShow(" + JSONObject.quote(state) + "," +
                                JSONObject.quote(text) + ")", null);
                } catch (Exception ignored) { }
            }
        });
    }

    /**
     * Does nothing when a call is already live. Otherwise it is an interactive start that asks for
     * a call.
     */
    private void connectNow() {
        if (destroyed || connected) return;
        startVoice(true, true);
    }

    /**
     * A separate WebView in a full-screen dialog, with at most one open. It is destroyed on
     * dismiss, and projectLogin is reset so pending callbacks from it see that it is gone.
     */
    private void loginForProjects() {
        if (destroyed || projectLogin != null) return;
        final WebView loginWeb = new WebView(this);
        loginWeb.getSettings().setJavaScriptEnabled(true);
        loginWeb.getSettings().setDomStorageEnabled(true);
        loginWeb.getSettings().setAllowFileAccess(false);
        loginWeb.getSettings().setAllowContentAccess(false);
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle("Inicia sesión para ver Proyectos")
                .setView(loginWeb)
                .setNegativeButton("Cancelar", null)
                .create();
        projectLogin = dialog;
        dialog.setOnDismissListener(closed -> {
            projectLogin = null;
            loginWeb.stopLoading();
            loginWeb.destroy();
        });
        loginWeb.setWebViewClient(new WebViewClient() {
            private boolean verifying;
            @Override public boolean shouldOverrideUrlLoading(
                    WebView view, WebResourceRequest request) {
                Uri target = request.getUrl();
                // Allows https on the HERMES host at the default port only. Any other navigation
                // is cancelled without opening anything.
                return !("https".equals(target.getScheme())
                        && "assistant.example".equals(target.getHost())
                        && (target.getPort() == -1 || target.getPort() == 443));
            }

            @Override public void onPageFinished(WebView view, String url) {
                // Verifies when exactly the HERMES URL finishes loading, at most once at a time,
                // and only for the dialog still open.
                if (!HERMES.equals(url) || verifying
                        || projectLogin != dialog) return;
                verifying = true;
                // Cookies are read on the main thread and sent with a POST. Redirects are not
                // followed, so only a direct 200 counts as verified; any other status or exception
                // sends the dialog back to the login page.
                final String cookie = CookieManager.getInstance().getCookie(HERMES);
                new Thread(() -> {
                    boolean ok = false;
                    HttpURLConnection http = null;
                    try {
                        http = (HttpURLConnection) new URL(
                                "https://assistant.example/api/session")
                                .openConnection();
                        http.setInstanceFollowRedirects(false);
                        http.setConnectTimeout(10_000);
                        http.setReadTimeout(10_000);
                        http.setRequestMethod("POST");
                        http.setRequestProperty("Origin",
                                "https://assistant.example");
                        if (cookie != null) http.setRequestProperty("Cookie", cookie);
                        ok = http.getResponseCode() == 200;
                    } catch (Exception ignored) {} finally {
                        if (http != null) http.disconnect();
                    }
                    final boolean verified = ok;
                    handler.post(() -> {
                        if (projectLogin != dialog || destroyed) return;
                        verifying = false;
                        if (verified) {
                            dialog.dismiss();
                            showProjects();
                        } else {
                            dialog.setTitle("Sesión no verificada. Inicia sesión de nuevo.");
                            loginWeb.loadUrl("https://assistant.example/login");
                        }
                    });
                }, "jarvis-project-login").start();
            }
        });
        dialog.show();
        // The window exists only after show, so the full-screen size is applied here.
        dialog.getWindow().setLayout(
                android.view.WindowManager.LayoutParams.MATCH_PARENT,
                android.view.WindowManager.LayoutParams.MATCH_PARENT);
        loginWeb.loadUrl("https://assistant.example/login");
    }

    /**
     * Fetches the workspace list with the session cookies. 401 or 403 opens the project login
     * dialog instead of an error. Lines are joined without separators, which does not affect JSON
     * parsing. Other HTTP error statuses make getInputStream throw, and that message becomes the
     * error text.
     */
    private void showProjects() {
        final String cookie = CookieManager.getInstance().getCookie(
                "https://assistant.example");
        new Thread(() -> {
            String body = "", error = "";
            HttpURLConnection http = null;
            try {
                http = (HttpURLConnection) new URL(
                        "https://assistant.example/hermes/api/chat/"
                                + "workspaces?scan=1").openConnection();
                http.setConnectTimeout(10_000);
                http.setReadTimeout(15_000);
                http.setInstanceFollowRedirects(false);
                http.setRequestProperty("Accept", "application/json");
                if (cookie != null) http.setRequestProperty("Cookie", cookie);
                int status = http.getResponseCode();
                if (status == 401 || status == 403) {
                    http.disconnect();
                    handler.post(this::loginForProjects);
                    return;
                }
                StringBuilder received = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(
                        new InputStreamReader(http.getInputStream()))) {
                    String line;
                    while ((line = reader.readLine()) != null) received.append(line);
                }
                body = received.toString();
            } catch (Exception problem) {
                error = problem.getMessage() == null
                        ? "sin conexión" : problem.getMessage();
            } finally {
                if (http != null) http.disconnect();
            }
            final String response = body;
            final String failure = error;
            handler.post(() -> {
                if (destroyed) return;
                if (!failure.isEmpty()) {
                    new AlertDialog.Builder(this)
                            .setTitle("Proyectos")
                            .setMessage("No pude leer los proyectos: " + failure)
                            .setPositiveButton("Cerrar", null).show();
                    return;
                }
                // Each project adds a name line and an indented path line. Example:
                // {"projects":[{"name":"A","primary_path":"/x"}]} gives "• A" then "   /x". A
                // parse failure or missing array ends in "No hay proyectos."
                StringBuilder text = new StringBuilder();
                try {
                    JSONArray projects = new JSONObject(response)
                            .optJSONArray("projects");
                    for (int index = 0; projects != null
                            && index < projects.length(); index++) {
                        JSONObject project = projects.getJSONObject(index);
                        String path = project.optString("primary_path", "");
                        text.append("• ")
                                .append(project.optString("name", "Proyecto"))
                                .append("\n")
                                .append("   ").append(path).append("\n");
                    }
                } catch (Exception invalid) { }
                new AlertDialog.Builder(this)
                        .setTitle("Proyectos de Hermes")
                        .setMessage(text.length() == 0
                                ? "No hay proyectos." : text.toString().trim())
                        .setPositiveButton("Cerrar", null).show();
            });
        }, "jarvis-projects").start();
    }

    /**
     * Runs once per page thanks to the window flag. A single-finger swipe right of more than 64 px
     * whose horizontal distance is over 1.5 times the vertical calls goVoice. Example: dx 100 and
     * dy 50 triggers it (100 > 75); dy 70 does not (105 is not below 100).
     */
    private void injectHermesSwipe() {
        web.evaluateJavascript("(function(){if(window.__hermesSwipe)return;"
                + "window.__hermesSwipe=true;var x=null,y=null;"
                + "document.addEventListener('touchstart',function(e){"
                + "if(e.touches.length!==1)return;x=e.touches[0].clientX;"
                + "y=e.touches[0].clientY;},{passive:true});"
                + "document.addEventListener('touchend',function(e){"
                + "if(x===null)return;var t=e.changedTouches[0];"
                + "var dx=t.clientX-x,dy=t.clientY-y;x=null;"
                + "if(dx>64&&Math.abs(dx)>Math.abs(dy)*1.5&&window.NativeJarvis&&NativeJarvis.goVoice)"
                + "NativeJarvis.goVoice();},{passive:true});})()", null);
    }

    private void openInBrowser() {
        try {
            new CustomTabsIntent.Builder().setShowTitle(true).build()
                    .launchUrl(this, Uri.parse(HERMES));
        } catch (Exception problem) {
            show("idle", "No pude abrir el navegador.");
        }
    }

    /**
     * Posted because the bridge calls this off the main thread.
     */
    private void hangUp() {
        handler.post(() -> {
            if (voice != null) voice.hangUp();
        });
    }

    /**
     * Methods run on the WebView's JavaScript thread. Those that touch state or views post to the
     * handler, and isConnected reads the volatile flag directly.
     */
    private final class Bridge {
        @JavascriptInterface
        public boolean isConnected() { return connected; }

        @JavascriptInterface
        public void stopListening() { handler.post(MainActivity.this::stopVoice); }

        @JavascriptInterface
        public boolean nativeVoice() { return true; }

        @JavascriptInterface public void setConnected(boolean on) { }
        @JavascriptInterface public void connectNow() { handler.post(MainActivity.this::connectNow); }

        @JavascriptInterface
        public void logout() { handler.post(MainActivity.this::logout); }

        @JavascriptInterface
        public void openOpenCode() {
            handler.post(() -> {
                try { new CustomTabsIntent.Builder().setShowTitle(true).build()
                        .launchUrl(MainActivity.this, Uri.parse("https://code.example/")); }
                catch (Exception ignored) { show("idle", "No pude abrir OpenCode."); }
            });
        }

        @JavascriptInterface
        public void openHermes() {
            handler.post(() -> { show("listening", "Abriendo Hermes…"); openInBrowser(); });
        }

        @JavascriptInterface public void projects() { handler.post(MainActivity.this::showProjects); }
        @JavascriptInterface public void heard(String text) { }
        @JavascriptInterface public void goVoice() {
            handler.post(() -> { if (web != null) web.loadUrl(PAGE); });
        }
        @JavascriptInterface public void hangUp() { MainActivity.this.hangUp(); }

        @JavascriptInterface
        public void pickArtifactFile(String mimeTypes) {
            handler.post(() -> launchArtifactPicker(mimeTypes));
        }

        @JavascriptInterface
        public void openExternal(String url) {
            handler.post(() -> openExternalArtifact(url));
        }

        /**
         * Accepts only ids of "art_" plus 24 lowercase hex digits and the actions close, form and
         * oauth_config. A new command copies just the allowed fields: values for form (empty if
         * absent) and client_id for oauth_config. Malformed JSON is ignored.
         */
        @JavascriptInterface
        public void artifactAction(String raw) {
            try {
                JSONObject input = new JSONObject(raw);
                String action = input.optString("action", "");
                String id = input.optString("id", "");
                if (!id.matches("art_[0-9a-f]{24}") ||
                        (!"close".equals(action) && !"form".equals(action)
                                && !"oauth_config".equals(action))) return;
                JSONObject command = new JSONObject()
                        .put("action", action).put("id", id);
                if ("form".equals(action)) command.put("values",
                        input.optJSONObject("values") == null
                                ? new JSONObject() : input.optJSONObject("values"));
                if ("oauth_config".equals(action)) command.put("client_id",
                        input.optString("client_id", ""));
                boolean close = "close".equals(action);
                // Sent on artifactIO. On success the cache is cleared and a poll runs at once so
                // the page sees the result; close also clears the local active artifact.
                artifactIO.execute(() -> {
                    try {
                        artifactClient.action(command);
                        handler.post(() -> {
                            artifactLastJson = null;
                            if (close) { artifactOverlayActive = false;
                                artifactActiveId = null; }
                            pollArtifact();
                        });
                    } catch (Exception failed) {
                        handler.post(() -> artifactError(
                                "No pude guardar la acción del artefacto."));
                    }
                });
            } catch (Exception ignored) { }
        }

        /**
         * Shows call state and the last voice text, with the microphone and notice checkboxes, a
         * stop button and the overlay border prompt.
         */
        @JavascriptInterface
        public void info() {
            handler.post(() -> new AlertDialog.Builder(MainActivity.this)
                    .setTitle("Conexión")
                    .setMessage("Llamada: " + (connected ? "activa" : "detenida") +
                            "\nAlexa: " + nativeText +
                            "\nMotor: LiveKit + Deepgram + DeepSeek")
                    .setView(voiceControls())
                    .setNeutralButton("Desactiva escucha",
                            (dialog, which) -> MainActivity.this.stopVoice())
                    .setNegativeButton("Borde azul",
                            (dialog, which) -> requestBorderPermission())
                    .setPositiveButton("Cerrar", null).show());
        }
    }

    @Override protected void onActivityResult(
            int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 203: the native browser/player artifact screen was closed.
        if (requestCode == 203) { nativeArtifactId = null;
            artifactLastJson = null; startArtifactPolling(); return; }
        // File picker result. A persistable read grant is tried and its failure ignored, since the
        // upload starts right away.
        if (requestCode != PICK_ARTIFACT || resultCode != RESULT_OK || data == null) return;
        Uri uri = data.getData();
        if (uri == null) return;
        try { getContentResolver().takePersistableUriPermission(uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION); } catch (Exception ignored) { }
        uploadArtifact(uri);
    }

    /**
     * Normalizes the text: lowercase, NFD, combining marks removed, other characters turned into
     * spaces, spaces collapsed. Phrases up to four words match if any word is apagate, apaga or
     * apaguen, or the whole text is the farewell pair. Example: "¡Apágate!" becomes "apagate" and
     * matches; a six-word phrase does not.
     */
    static boolean isHangUp(String text) {
        if (text == null) return false;
        String value = java.text.Normalizer.normalize(
                text.toLowerCase(java.util.Locale.ROOT),
                java.text.Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                .replaceAll("[^a-z0-9ñ\\s]", " ").replaceAll("\\s+", " ").trim();
        if (value.isEmpty()) return false;
        String[] words = value.split(" ");
        if (words.length > 4) return false;
        for (String word : words)
            if (word.equals("apagate") || word.equals("apaga")
                    || word.equals("apaguen")) return true;
        return value.equals("adios alexa") || value.equals("alexa adios");
    }

    @Override public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return super.onKeyLongPress(keyCode, event);
    }

    /**
     * Handles only this activity's two requests while one is pending. A microphone denial drops
     * the call request and reports it. Any other result, including a notification denial,
     * continues the start, or defers it to onResume when hidden.
     */
    @Override public void onRequestPermissionsResult(
            int request, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(request, permissions, results);
        if ((request != MIC && request != NOTIFICATIONS) || !permissionPending) return;
        permissionPending = false;
        if (request == MIC && (results.length==0
                || results[0]!=PackageManager.PERMISSION_GRANTED)) {
            pendingCall = false;
            nativeState("idle",
                    "Permiso de micrófono necesario para escuchar «Alexa»", false);
        } else {
            permissionResume = true;
            if (visible) {
                permissionResume = false;
                startVoice(false, pendingCall);
            }
        }
    }

    /**
     * Rebinding with flags 0 on each start reattaches to a running service without starting one.
     */
    @Override protected void onStart() {
        super.onStart(); visible = true; updateActivationCallback();
        if (!bound) bound = bindService(
                new Intent(this, VoiceService.class), connection, 0);
    }

    /**
     * A permission resume takes priority over the one-time initial start. Polling restarts when
     * the session is confirmed.
     */
    @Override protected void onResume() {
        super.onResume(); visible = true; updateActivationCallback();
        if (permissionResume) {
            permissionResume = false; startVoice(false, pendingCall);
        } else if (initialVoice) {
            initialVoice = false;
            if (prefs.getBoolean("signed_in", false)) startVoice(false, false);
        }
        if (remoteAuthenticated && prefs.getBoolean("signed_in", false))
            startArtifactPolling();
        // If the microphone permission was revoked while away and the microphone preference is on,
        // voice is stopped rather than left without access.
        if (voice != null
                && getSharedPreferences("syderix-voice", MODE_PRIVATE)
                        .getBoolean("mic_enabled", true)
                && checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) stopVoice();
    }

    /**
     * Polling and the activation border stop while hidden; the voice service itself keeps running.
     */
    @Override protected void onPause() {
        visible = false; stopArtifactPolling(); closeActivation(); super.onPause();
    }

    @Override protected void onStop() { super.onStop(); visible = false; }

    /**
     * destroyed is set first so posted callbacks bail out. loginIO is shut down so queued work can
     * finish, artifactIO is interrupted, and the WebView is destroyed last.
     */
    @Override protected void onDestroy() {
        destroyed = true;
        if (projectLogin != null) projectLogin.dismiss();
        loginAttempt.cancel();
        loginIO.shutdown();
        closeActivation();
        cancelStartRequest();
        if (voice != null) voice.setCallback(null);
        detachVoice();
        stopArtifactPolling();
        if (artifactIO != null) artifactIO.shutdownNow();
        if (web != null) { web.destroy(); web = null; }
        super.onDestroy();
    }

    /**
     * Removing first keeps at most one poll chain alive. The first poll comes after 500 ms.
     */
    private void startArtifactPolling() {
        handler.removeCallbacks(artifactPoll);
        if (!destroyed && visible && remoteAuthenticated) handler.postDelayed(artifactPoll, 500);
    }

    private void stopArtifactPolling() { handler.removeCallbacks(artifactPoll); }

    /**
     * Fetches state off the main thread and decides on the main thread. Browser or player
     * artifacts in native mode open their screen once per key with request code 203, and any other
     * active artifact is flagged as a page overlay. The page receives the JSON only when its text
     * changed, and errors just release the busy flag. Example: an active player art_1 in native
     * mode gives the key "player:art_1".
     */
    private void pollArtifact() {
        if (artifactBusy || destroyed || web == null) return;
        artifactBusy = true;
        artifactIO.execute(() -> {
            try {
                JSONObject state = artifactClient.state();
                String json = state.toString();
                handler.post(() -> {
                    artifactBusy = false;
                    if (destroyed || web == null) return;
                    JSONObject active = state.optJSONObject("active");
                    JSONObject payload = active == null ? null : active.optJSONObject("payload");
                    boolean browser = active != null && "browser".equals(active.optString("kind"))
                            && payload != null && "native".equals(payload.optString("mode"));
                    boolean player = active != null && "player".equals(active.optString("kind"))
                            && payload != null && "native".equals(payload.optString("mode"));
                    artifactOverlayActive = active != null
                            && !(browser || player);
                    artifactActiveId = active == null
                            ? null : active.optString("id", null);
                    if (browser || player) {
                        String id = active.optString("id", "");
                        String key = (player ? "player:" : "browser:") + id;
                        if (!id.isEmpty() && !key.equals(nativeArtifactId)) {
                            nativeArtifactId = key;
                            startActivityForResult(
                                    new Intent(this, player ? PlayerActivity.class
                                            : BrowserActivity.class)
                                            .putExtra("artifact_id", id)
                                            .putExtra("url", payload.optString(
                                                    "url", "https://www.google.com"))
                                            .putExtra("direct", payload.optBoolean("direct", false))
                                    .putExtra("direct_play", payload.optJSONObject("direct_play")
                                            == null ? "" : payload.optJSONObject("direct_play")
                                            .toString())
                                    .putExtra("title", active.optString(
                                            "title", player ? "Reproductor" : "Navegador")),
                                    203);
                        }
                    } else if (active == null) nativeArtifactId = null;
                    if (!json.equals(artifactLastJson)) {
                        artifactLastJson = json;
                        web.evaluateJavascript(
                                "window.jarvisArtifactState("
                                        + JSONObject.quote(json) + ")", null);
                    }
                });
            } catch (Exception ignored) {
                handler.post(() -> artifactBusy = false);
            }
        });
    }

    /**
     * The target id is captured now, so a later poll cannot redirect the upload. AuthExpired gets
     * its own message asking the user to sign in again.
     */
    private void uploadArtifact(Uri uri) {
        String id = artifactActiveId;
        if (id == null) {
            artifactError("Abre primero un artefacto para subir el archivo.");
            return;
        }
        artifactUploading(uri.getLastPathSegment() == null
                ? "archivo" : uri.getLastPathSegment());
        artifactIO.execute(() -> {
            try {
                artifactClient.upload(getContentResolver(), uri, id);
                handler.post(() -> { artifactLastJson = null; pollArtifact(); });
            } catch (ArtifactClient.AuthExpired expired) {
                handler.post(() -> artifactError("La sesión caducó; vuelve a iniciar sesión."));
            } catch (Exception failed) {
                handler.post(() -> artifactError("No pude subir el archivo. Inténtalo de nuevo."));
            }
        });
    }

    private void launchArtifactPicker(String mimeTypes) {
        if (destroyed) return;
        try {
            Intent picker = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            picker.addCategory(Intent.CATEGORY_OPENABLE);
            picker.setType("*/*");
            picker.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
            if (mimeTypes != null && !mimeTypes.trim().isEmpty()
                    && !"*/*".equals(mimeTypes.trim()))
                picker.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.split(","));
            startActivityForResult(picker, PICK_ARTIFACT);
        } catch (Exception failed) {
            artifactError("No pude abrir el selector de archivos.");
        }
    }

    /**
     * Must run on the main thread; callers on executors post it.
     */
    private void artifactError(String message) {
        if (web != null && !destroyed) web.evaluateJavascript(
                "window.jarvisArtifactError(" + JSONObject.quote(message) + ")", null);
    }

    private void artifactUploading(String name) {
        if (web != null && !destroyed) web.evaluateJavascript(
                "window.jarvisArtifactUploading(" + JSONObject.quote(name) + ")", null);
    }

    /**
     * Opens only https URLs with a host and no user-info part in a custom tab. Anything else, or a
     * launch failure, is reported to the page.
     */
    private void openExternalArtifact(String url) {
        try {
            Uri uri = Uri.parse(url);
            if ("https".equals(uri.getScheme()) && uri.getHost() != null && uri.getUserInfo() == null)
                new CustomTabsIntent.Builder().setShowTitle(true).build().launchUrl(this, uri);
            else throw new IllegalArgumentException("unsafe");
        } catch (Exception failed) {
            show("idle", "No pude abrir ese enlace.");
        }
    }
}
