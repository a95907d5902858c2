/*
 * Drives MainActivity under Robolectric through its artifact features, starting each test from an
 * activity that is already signed in. The test plays the page by invoking methods of the
 * NativeJarvis JavaScript interface through reflection. It plays the backend by opening artifacts,
 * queuing browser commands and revoking sessions. It then waits until the page log, the backend or
 * the started activities show the effect. Page-mode artifacts stay in the WebView, while
 * native-mode ones must launch BrowserActivity or PlayerActivity for a result.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.backend;
import static com.syderix.livekit.AndroidHost.pageSaw;
import static com.syderix.livekit.AndroidHost.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The PageLog shadow supplies what pageSaw and PageLog.scripts read: the scripts the app pushes to
 * the page.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AndroidHost.PageLog.class)
public class ArtifactsTest {
    MainActivity activity;

    /**
     * The host is prepared first; signedIn then hands back an activity that already holds a
     * session, so every test starts signed in.
     */
    @Before public void setUp() throws Exception {
        AndroidHost.setUp();
        activity = SessionTest.signedIn();
    }

    @After public void tearDown() { AndroidHost.tearDown(); }

    /**
     * Calls a one-string bridge method as the page's JavaScript would, looked up by name through
     * reflection, then pumps the host so work the call queued can run before anything is checked.
     */
    void call(String method, String argument) throws Exception {
        Object bridge = shadowOf(SessionTest.web(activity)).getJavascriptInterface("NativeJarvis");
        bridge.getClass().getMethod(method, String.class).invoke(bridge, argument);
        AndroidHost.pump();
    }

    /** Polls (each second) until the page has been told about the text. */
    static void pageGets(String text) {
        AndroidHost.advanceUntil(100_000, () -> pageSaw(text));
        assertTrue("the page never got " + text, pageSaw(text));
    }

    <T extends Activity> T nativeScreen(Class<T> type, String id) {
        pageGets(id);
        waitFor("the native screen", () -> {
            ShadowActivity.IntentForResult next = shadowOf(activity).peekNextStartedActivityForResult();
            return next != null;
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(203, started.requestCode);
        assertEquals(type.getName(), started.intent.getComponent().getClassName());
        AndroidHost.advanceUntil(2_000, () -> false);
        assertNull("opened once", shadowOf(activity).getNextStartedActivityForResult());
        return Robolectric.buildActivity(type, started.intent).setup().get();
    }

    /**
     * The artifact is opened with one form field, nombre; the form action below sends that field
     * plus a stray top-level key, extra.
     */
    @Test public void thePageGetsTheArtifactAndItsActionsFormFieldsUploadsAndLinks() throws Exception {
        String id = backend.openArtifact("oauth", "Conecta tu cuenta", new JSONObject().put("mode", "page")
                .put("fields", new JSONArray().put(new JSONObject().put("name", "nombre"))));
        pageGets(id);
        // Counts the scripts pushed so far, so the fresh-state wait below only looks at scripts
        // pushed after these actions.
        int pushed = AndroidHost.PageLog.scripts.size();
        call("artifactAction", new JSONObject().put("action", "form").put("id", id)
                .put("values", new JSONObject().put("nombre", "Ana")).put("extra", 1).toString());
        call("artifactAction", new JSONObject().put("action", "oauth_config").put("id", id).put("client_id", "cli-7").toString());
        // A form action for an id that is not the open artifact; the loop below accepts only form
        // actions carrying the open id, so this one must not reach the backend.
        call("artifactAction", new JSONObject().put("action", "form").put("id", "art_XYZ").toString());
        waitFor("both actions", () -> backend.actions().size() == 2);
        for (JSONObject action : backend.actions()) {
            // The forwarded form action must equal exactly action, id and values: the stray key is
            // dropped and the field values are kept.
            if (action.getString("action").equals("form"))
                assertEquals("{\"action\":\"form\",\"id\":\"" + id + "\",\"values\":{\"nombre\":\"Ana\"}}", action.toString());
            else assertEquals("cli-7", action.getString("client_id"));
        }
        waitFor("fresh state", () -> AndroidHost.PageLog.scripts.subList(pushed, AndroidHost.PageLog.scripts.size())
                .stream().anyMatch(script -> script.startsWith("window.jarvisArtifactState(")));

        // The accept list arrives as one comma-separated string; the picker intent must use
        // ACTION_OPEN_DOCUMENT and carry it split into a MIME type array.
        call("pickArtifactFile", "image/png,application/pdf");
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.getAction());
        assertArrayEquals(new String[] {"image/png", "application/pdf"}, picker.intent.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
        Uri file = Uri.parse("content://documents/informe.pdf");
        byte[] bytes = "%PDF informe".getBytes(StandardCharsets.UTF_8);
        // Serves the picked file's 12 bytes, four for %PDF, one space and seven for the name, from
        // the content resolver.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(file, () -> new ByteArrayInputStream(bytes));
        // The document provider's answer: the file's name and size.
        shadowOf(activity.getContentResolver()).setCursor(file, new org.robolectric.fakes.BaseCursor() {
            @Override public boolean moveToFirst() { return true; }
            // Every column other than _display_name maps to index 1, and getLong answers the byte
            // length for any column, so a size query reads 12.
            @Override public int getColumnIndex(String column) { return column.equals("_display_name") ? 0 : 1; }
            @Override public String getString(int column) { return "informe.pdf"; }
            @Override public boolean isNull(int column) { return false; }
            @Override public long getLong(int column) { return bytes.length; }
            @Override public void close() { }
        });
        // The picker result is delivered by hand; the uploading notice is checked without waiting,
        // while the bytes reach the backend only later.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(pageSaw("window.jarvisArtifactUploading(\"informe.pdf\")"));
        waitFor("the upload", () -> backend.upload("informe.pdf") != null);
        assertArrayEquals(bytes, backend.upload("informe.pdf"));

        // An https link is handed to another activity with the same data string; a javascript:
        // link is refused with an idle message on the page.
        call("openExternal", "https://code.example/doc");
        assertEquals("https://code.example/doc", shadowOf(activity).getNextStartedActivity().getDataString());
        call("openExternal", "javascript:alert(1)");
        assertTrue(pageSaw("window.jarvisShow(\"idle\",\"No pude abrir ese enlace.\")"));

        // After close the backend has no active artifact, and the page receives the new state as
        // JSON escaped inside a script string, hence the backslashes.
        call("artifactAction", new JSONObject().put("action", "close").put("id", id).toString());
        waitFor("the close", () -> { try { return backend.active() == null; } catch (Exception e) { return false; } });
        pageGets("{\\\"ok\\\":true,\\\"active\\\":null}");
        // The same picker result arriving with no artifact open is answered with a message asking
        // to open one first.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        assertTrue(pageSaw("Abre primero un artefacto para subir el archivo."));

        String next = backend.openArtifact("document", "Otro", new JSONObject().put("mode", "page"));
        pageGets(next);
        // With an artifact open but every session revoked, the next picked file ends in the
        // session-expired message.
        backend.revokeSessions();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(file));
        waitFor("the expiry", () -> pageSaw("La sesión caducó; vuelve a iniciar sesión."));
    }

    /**
     * Blocks until the backend holds a result for the command id, then returns it; waitFor fails
     * the test if none arrives.
     */
    JSONObject result(String command) {
        waitFor("the result of " + command, () -> backend.browserResult(command) != null);
        return backend.browserResult(command);
    }

    /**
     * Queues a command at the backend and lets 700 ms pass so the open browser screen can take it
     * up; the returned command id is what result waits on.
     */
    String order(BrowserActivity browser, String command, JSONObject args) throws Exception {
        String id = backend.browserCommand(command, args);
        AndroidHost.advanceUntil(700, () -> false);
        return id;
    }

    @Test public void theNativeBrowserRunsEachCommandAndReportsItsResult() throws Exception {
        String id = backend.openArtifact("browser", "Navegador", new JSONObject().put("mode", "native").put("url", "https://assistant.example/hermes/"));
        BrowserActivity browser = nativeScreen(BrowserActivity.class, id);
        // A URL given without a scheme is navigated as https, as the reported url shows.
        assertEquals("https://code.example/", result(order(browser, "navigate", new JSONObject().put("url", "code.example/"))).getJSONObject("result").getString("url"));
        assertEquals("https://code.example/", result(order(browser, "url", null)).getJSONObject("result").getString("url"));
        assertTrue(result(order(browser, "back", null)).getJSONObject("result").getBoolean("ok"));
        assertTrue(result(order(browser, "forward", null)).getJSONObject("result").getBoolean("ok"));
        String reload = order(browser, "reload", null);
        assertTrue(result(reload).getJSONObject("result").getBoolean("ok"));
        // The reload must reach the screen's first WebView exactly once.
        assertEquals(1, shadowOf((android.webkit.WebView) SessionTest.views(browser.getWindow().getDecorView(), android.webkit.WebView.class).get(0)).getReloadInvocations());
        // Under Robolectric no script runs: each one reaches the WebView.
        String[][] scripts = {{"read", "innerText:'').slice(0,30000)"}, {"snapshot", "controls.push"},
                {"click", "querySelector(\"#q\");if(!e)return false;e.scrollIntoView"}, {"type", "s.call(e,\"hola\")"}};
        for (String[] script : scripts) {
            // Every script command gets the same selector and value, so read, snapshot, click and
            // type are told apart only by a fragment of the script each one sends.
            order(browser, script[0], new JSONObject().put("selector", "#q").put("value", "hola"));
            waitFor("the script of " + script[0], () -> pageSaw(script[1]));
        }
        // The snapshot lists a select as a control, and type fills it: the script run in a real browser.
        String type = AndroidHost.PageLog.scripts.stream().filter(s -> s.contains("s.call(e,\"hola\")")).findFirst().get();
        assertEquals("true hola", PageTest.chromium("<select id=q><option>a</option><option>hola</option></select><script>var r;"
                + "try{r=" + type + ";}catch(x){r=x;}document.body.textContent='RESULT'+r+' '+document.getElementById('q').value+'END';</script>"));
        // An unknown command is answered with a top-level error string rather than a result
        // object.
        assertEquals("Comando no reconocido", result(order(browser, "dance", null)).getString("error"));

        // The fourth button of the browser screen closes the artifact: the activity finishes and
        // the backend has none active.
        SessionTest.views(browser.getWindow().getDecorView(), Button.class).get(3).performClick();
        waitFor("the close", () -> browser.isFinishing());
        assertNull(backend.active());

        String again = backend.openArtifact("browser", "Navegador", new JSONObject().put("mode", "native").put("url", "https://code.example/"));
        BrowserActivity second = nativeScreen(BrowserActivity.class, again);
        // Opening a page artifact while the native browser is up must finish that screen.
        // Robolectric does not route results back, so the cancelled result is delivered by hand
        // before the page is expected to get the new artifact.
        String page = backend.openArtifact("document", "Otro", new JSONObject().put("mode", "page"));
        AndroidHost.advanceUntil(700, () -> false);
        waitFor("the screen's end", second::isFinishing);
        shadowOf(activity).receiveResult(second.getIntent(), Activity.RESULT_CANCELED, null);
        pageGets(page);
    }

    @Test public void theNativePlayerPlaysShowsThePairCodeAndThePlaylists() throws Exception {
        // Collects each MediaPlayer shadow in creation order: index 0 is the first player, index 1
        // the one made when an entry is picked.
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The artifact names two URLs, and the first player must take the direct_play one rather
        // than url.
        String id = backend.openArtifact("player", "Música", new JSONObject().put("mode", "native")
                .put("url", "https://service.example/media/radio.mp3").put("direct", true)
                .put("direct_play", new JSONObject().put("url", "https://service.example/media/directo.mp3")));
        PlayerActivity player = nativeScreen(PlayerActivity.class, id);
        android.view.View screen = player.getWindow().getDecorView();
        List<TextView> labels = SessionTest.views(screen, TextView.class);
        // Keeps only plain TextView labels, dropping subclasses such as Button and EditText; index
        // 1 then holds the pair code and index 2 the now-playing text.
        labels.removeIf(view -> view.getClass() != TextView.class);
        waitFor("the pair code", () -> labels.get(1).getText().toString().equals("Código: " + backend.pairCode()));
        assertEquals(DataSource.toDataSource("https://service.example/media/directo.mp3"), players.get(0).getDataSource());
        String code = backend.pairCode();
        // The first button asks for a new pair code; the wait needs both a changed backend code
        // and a label ending with it.
        SessionTest.views(screen, Button.class).get(0).performClick();
        waitFor("a new code", () -> !code.equals(backend.pairCode()) && labels.get(1).getText().toString().endsWith(backend.pairCode()));

        ListView list = SessionTest.views(screen, ListView.class).get(0);
        // Two playlists load first; searching for calma with the third button narrows them to one.
        waitFor("the playlists", () -> list.getAdapter().getCount() == 2);
        SessionTest.views(screen, EditText.class).get(0).setText("calma");
        SessionTest.views(screen, Button.class).get(2).performClick();
        waitFor("the search", () -> list.getAdapter().getCount() == 1 && list.getAdapter().getItem(0).equals("Calma para trabajar"));
        // Tapping the playlist lists its entries; tapping the first entry makes a second player on
        // that entry's URL and updates the now-playing label.
        shadowOf(list).performItemClick(0);
        waitFor("the entries", () -> list.getAdapter().getItem(0).equals("Lluvia"));
        shadowOf(list).performItemClick(0);
        assertEquals(DataSource.toDataSource("https://service.example/media/lluvia.mp3"), players.get(1).getDataSource());
        assertTrue(labels.get(2).getText().toString().equals("Reproduciendo: Lluvia"));

        // The second button finishes the player screen and leaves the backend with no active
        // artifact.
        SessionTest.views(screen, Button.class).get(1).performClick();
        waitFor("the close", player::isFinishing);
        assertNull(backend.active());
    }
}
