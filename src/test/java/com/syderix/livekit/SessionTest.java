/*
 * Tests sign-in, relaunch, session expiry, revocation and logout of MainActivity against the
 * backend, and provides helpers that the other tests reuse. The helpers walk the view tree under
 * the content view and pick views by position, so they depend on the order of the login form's
 * fields, buttons and text views. Session state is checked through the syderix-session and
 * notice_session_v1 preferences, an AndroidKeyStore alias, NoticeClient and the backend's session
 * count. Each test starts with AndroidHost.setUp and ends with AndroidHost.tearDown.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.backend;
import static com.syderix.livekit.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class SessionTest {
    /**
     * The address the WebView shows once signed in; the sign-in test checks that the client's
     * shouldInterceptRequest answers it with the bundled page.
     */
    static final String PAGE = "https://appassets.androidplatform.net/assets/ui/index.html";

    /**
     * Sends only the bearer token and returns the status code; getResponseCode reports a 401
     * instead of throwing, so logout can be checked by its status.
     */
    static int status(String url, String token) throws Exception {
        java.net.HttpURLConnection http = (java.net.HttpURLConnection) new java.net.URL(url).openConnection();
        http.setRequestProperty("Authorization", "Bearer " + token);
        return http.getResponseCode();
    }

    @Before public void setUp() throws Exception { AndroidHost.setUp(); }

    static android.app.Application app() { return RuntimeEnvironment.getApplication(); }
    static SharedPreferences session() { return app().getSharedPreferences("syderix-session", Context.MODE_PRIVATE); }

    /**
     * Preorder depth-first walk: the root comes first if it matches, then each child subtree in
     * index order, so list positions follow layout order.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        return found;
    }

    @After public void tearDown() { AndroidHost.tearDown(); }

    static View content(MainActivity activity) { return activity.findViewById(android.R.id.content); }

    static String errorText(MainActivity activity) {
        List<TextView> texts = views(content(activity), TextView.class);
        // Keeps only plain TextViews; EditText and Button extend TextView and would otherwise
        // shift the index of the error line.
        texts.removeIf(view -> view.getClass() != TextView.class);
        return texts.get(2).getText().toString();
    }

    /** Fills the login form and presses its button. */
    static void submit(MainActivity activity, String email, String password) {
        // Relies on the email field coming before the password field and on the submit button
        // being the first Button.
        List<EditText> fields = views(content(activity), EditText.class);
        fields.get(0).setText(email);
        fields.get(1).setText(password);
        views(content(activity), Button.class).get(0).performClick();
    }

    static WebView web(MainActivity activity) { return views(content(activity), WebView.class).get(0); }

    /**
     * Returns false while no WebView exists yet, for example while the login form is still
     * showing.
     */
    static boolean showsPage(MainActivity activity) {
        List<WebView> web = views(content(activity), WebView.class);
        return !web.isEmpty() && PAGE.equals(web.get(0).getUrl());
    }

    /** Signs the stand-in's account in through the form and waits for the page. */
    static MainActivity signedIn() {
        // Fills the form with the backend's own account and returns only after the WebView shows
        // PAGE.
        MainActivity activity = AndroidHost.launch().get();
        submit(activity, backend.email(), backend.password());
        waitFor("the page", () -> showsPage(activity));
        return activity;
    }

    @Test public void signInLoadsThePageServedFromAssetsAndAsksForListening() throws Exception {
        MainActivity activity = signedIn();
        assertEquals("com.syderix.livekit", app().getPackageName());
        assertTrue(session().getBoolean("signed_in", false));
        assertEquals(1, backend.sessions());
        // Builds a main-frame GET request for PAGE so the client's shouldInterceptRequest can be
        // called directly.
        WebResourceRequest request = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(PAGE); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
        };
        WebResourceResponse page = shadowOf(web(activity)).getWebViewClient().shouldInterceptRequest(web(activity), request);
        assertTrue(new String(page.getData().readAllBytes(), "UTF-8").contains("window.jarvisNativeState"));
        // A positive request generation shows that a listening start was recorded; the next
        // assertion checks that the service accepted it.
        long generation = app().getSharedPreferences("syderix-voice", Context.MODE_PRIVATE).getLong("request_generation", 0);
        assertTrue(generation > 0);
        // The START carrying that generation was accepted: the service runs in the foreground.
        assertTrue(shadowOf(AndroidHost.service.get()).getLastForegroundNotification() != null);
    }

    @Test public void aBlankEmailSendsNothingAndAWrongPasswordIsRefused() {
        MainActivity activity = AndroidHost.launch().get();
        // A blank email is rejected locally: the error text appears at once and the backend counts
        // no session.
        submit(activity, "", backend.password());
        assertEquals("Revisa correo y contraseña.", errorText(activity));
        assertEquals(0, backend.sessions());
        submit(activity, backend.email(), "otra-clave");
        Button enter = views(content(activity), Button.class).get(0);
        // The button is disabled while the wrong password is checked, and enabled again when the
        // refusal arrives, which is the signal the wait uses.
        assertFalse(enter.isEnabled());
        waitFor("the refusal", enter::isEnabled);
        assertEquals("No pude iniciar sesión. Revisa los datos y la conexión.", errorText(activity));
        assertFalse(session().getBoolean("signed_in", false));
    }

    @Test public void aRelaunchShowsThePageAtOnceWithTheSessionSealedByTheKeystore() throws Exception {
        signedIn();
        // The stored record must not contain the email or the word expires as plain text, and the
        // keystore must hold the named key.
        String sealed = app().getSharedPreferences("notice_session_v1", Context.MODE_PRIVATE).getString("auth", "");
        assertFalse(sealed.contains(backend.email()) || sealed.contains("expires"));
        java.security.KeyStore keys = java.security.KeyStore.getInstance("AndroidKeyStore");
        keys.load(null);
        assertTrue(keys.containsAlias("syderix.mobile.notices.v1"));
        MainActivity again = AndroidHost.launch().get();
        // Checked right after launch, with no wait, so a stored session shows the page at once.
        assertTrue(showsPage(again));
        assertTrue(views(content(again), EditText.class).isEmpty());
    }

    @Test public void aRelaunchAfterTheSessionExpiredShowsTheLoginForm() throws Exception {
        // A one-unit session lifetime and a 1.1 second sleep let the session lapse before the
        // relaunch.
        backend.sessionTtl(1);
        signedIn();
        Thread.sleep(1_100);
        MainActivity expired = AndroidHost.launch().get();
        waitFor("the login form", () -> !views(content(expired), EditText.class).isEmpty());
        assertFalse(session().getBoolean("signed_in", true));
    }

    @Test public void aRevokedSessionIsDroppedAtItsFirstRefusal() throws Exception {
        signedIn();
        backend.revokeSessions();
        NoticeClient client = new NoticeClient(app());
        // With the server session revoked, the first claim must fail with this message and leave
        // the client signed out.
        try { client.claim(); fail(); } catch (java.io.IOException expected) {
            assertEquals("Notice session expired. Sign in again.", expected.getMessage());
        }
        assertFalse(client.authenticated());
        MainActivity relaunched = AndroidHost.launch().get();
        waitFor("the login form", () -> !views(content(relaunched), EditText.class).isEmpty());
    }

    @Test public void logoutEndsTheServerSessionAndDropsTheRecords() throws Exception {
        MainActivity activity = signedIn();
        NoticeClient client = new NoticeClient(app());
        // The token is read before logout so it can be sent afterwards, to show the server no
        // longer accepts it.
        String token = client.artifactToken();
        Object bridge = shadowOf(web(activity)).getJavascriptInterface("NativeJarvis");
        // Calls logout by reflection on the object registered as NativeJarvis, the same way the
        // page's script calls it.
        bridge.getClass().getMethod("logout").invoke(bridge);
        waitFor("the login form", () -> !views(content(activity), EditText.class).isEmpty());
        // Both server logout and the removed local record run after the form shows, so the wait
        // covers both.
        waitFor("the server logout and the dropped record", () -> backend.sessions() == 0
                && app().getSharedPreferences("notice_session_v1", Context.MODE_PRIVATE).getString("auth", null) == null);
        assertFalse(session().getBoolean("signed_in", true));
        assertNull(app().getSharedPreferences("notice_session_v1", Context.MODE_PRIVATE).getString("auth", null));
        assertFalse(client.authenticated());
        assertEquals(401, status("https://service.example/hermes-trial/api/mobile/artifact", token));
    }
}
