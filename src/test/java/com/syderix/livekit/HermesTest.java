/*
 * Tests, under Robolectric with the PageLog shadow, how a signed-in MainActivity opens the Hermes
 * and OpenCode addresses, returns from the Hermes page, and reads the Hermes project list either
 * through a session cookie or through a login dialog. Each activity test starts from
 * AndroidHost.setUp, an emptied cookie store and the activity from SessionTest.signedIn. It then
 * drives the app with CallTest.bridge calls and checks the intents it started, the scripts the
 * page received, or the latest alert dialog. The last test checks LoginGate's lockout arithmetic
 * on its own, without an activity.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.backend;
import static com.syderix.livekit.AndroidHost.pageSaw;
import static com.syderix.livekit.AndroidHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.webkit.CookieManager;
import android.webkit.WebView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class HermesTest {
    /**
     * Compared for exact equality with intent data and with the WebView address, so the trailing
     * slash matters.
     */
    static final String HERMES = "https://assistant.example/hermes/";
    MainActivity activity;

    @Before public void setUp() throws Exception {
        AndroidHost.setUp();
        // Empties the cookie store so no test starts with a Hermes session; the without-session
        // test depends on this.
        CookieManager.getInstance().removeAllCookies(null);
        activity = SessionTest.signedIn();
    }

    @After public void tearDown() { AndroidHost.tearDown(); }

    /**
     * Polls through waitFor until the most recently created alert dialog has exactly this title,
     * then returns it. Only the latest dialog is checked, so the wait does not end if another
     * dialog opens after the wanted one.
     */
    AlertDialog dialogTitled(String title) {
        waitFor("the dialog " + title, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test public void hermesAndOpenCodeOpenInACustomTabAndTheSwipeLeadsBack() throws Exception {
        CallTest.bridge(activity, "openHermes");
        assertTrue(pageSaw("window.jarvisShow(\"listening\",\"Abriendo Hermes…\")"));
        assertEquals(HERMES, shadowOf(activity).getNextStartedActivity().getDataString());
        CallTest.bridge(activity, "openOpenCode");
        assertEquals("https://code.example/", shadowOf(activity).getNextStartedActivity().getDataString());

        WebView web = SessionTest.web(activity);
        // Robolectric's WebView loads nothing, so the client's onPageFinished is called directly
        // to make the app react to the Hermes page.
        shadowOf(web).getWebViewClient().onPageFinished(web, HERMES);
        assertTrue(pageSaw("window.__hermesSwipe=true"));
        // Sets the address to HERMES first, so the check after goVoice shows that the app
        // navigated back to the bundled page.
        web.loadUrl(HERMES);
        CallTest.bridge(activity, "goVoice");
        AndroidHost.pump();
        assertEquals(SessionTest.PAGE, web.getUrl());
    }

    @Test public void theProjectsListShowsWithAHermesSession() throws Exception {
        // With a signed-in Hermes cookie on the host, the projects call lists at once and no login
        // dialog opens.
        CookieManager.getInstance().setCookie("https://assistant.example", backend.hermesSignIn());
        CallTest.bridge(activity, "projects");
        AlertDialog list = dialogTitled("Proyectos de Hermes");
        // Each project becomes a bullet with its name, then its path on a new line indented by
        // three spaces; entries are joined by single newlines.
        assertEquals("• IA-RVIS móvil\n   /srv/proyectos/iarvis-movil\n• Panel de avisos\n   /srv/proyectos/avisos",
                shadowOf(list).getMessage().toString());
    }

    @Test public void withoutASessionTheLoginDialogVerifiesItThenListsTheProjects() throws Exception {
        CallTest.bridge(activity, "projects");
        AlertDialog login = dialogTitled("Inicia sesión para ver Proyectos");
        WebView page = SessionTest.views(login.getWindow().getDecorView(), WebView.class).get(0);
        assertEquals("https://assistant.example/login", page.getUrl());

        // A made-up cookie value must be rejected after the app checks it, not accepted just
        // because a cookie is present.
        CookieManager.getInstance().setCookie(HERMES, "hermes_session=inventada");
        shadowOf(page).getWebViewClient().onPageFinished(page, HERMES);
        dialogTitled("Sesión no verificada. Inicia sesión de nuevo.");

        CookieManager.getInstance().setCookie(HERMES, backend.hermesSignIn());
        shadowOf(page).getWebViewClient().onPageFinished(page, HERMES);
        dialogTitled("Proyectos de Hermes");
        // Once the list shows, the login dialog must have closed.
        assertFalse(login.isShowing());
    }

    @Test public void anUnreachableServerSaysWhyTheProjectsCannotBeRead() throws Exception {
        backend.unreachable(true);
        CallTest.bridge(activity, "projects");
        AlertDialog failure = dialogTitled("Proyectos");
        assertTrue(shadowOf(failure).getMessage().toString().startsWith("No pude leer los proyectos: "));
    }

    @Test public void theLoginGateLocksForThirtySecondsAfterFiveFailures() throws Exception {
        // Trace: five failures at time 1000 lock the gate until 1000 + 30000 = 31000. An attempt
        // at 30999 is still refused and leaves the failure count at 5. At exactly 31000 the lock
        // has expired, so that attempt counts as a first new failure and clears lockedUntil to 0.
        LoginGate gate = new LoginGate(0, 0);
        for (int attempt = 0; attempt < 5; attempt++)
            assertFalse(gate.authenticate("admin@example.com", "no-es".toCharArray(), 1_000));
        assertEquals(31_000, gate.lockedUntil);
        assertFalse(gate.authenticate("admin@example.com", "no-es".toCharArray(), 30_999));
        assertEquals(5, gate.failures);
        assertFalse(gate.authenticate("admin@example.com", "no-es".toCharArray(), 31_000));
        assertEquals(1, gate.failures);
        assertEquals(0, gate.lockedUntil);
    }
}
