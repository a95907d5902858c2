/*
 * Loads the app's bundled index.html into headless Chromium with two scripts injected. The first
 * replaces NativeJarvis with a Proxy that records every call. The second, placed before </body>,
 * drives the page's state functions and clicks its buttons, then writes what it saw into the body.
 * chromium dumps the resulting DOM, and the test compares the text between the RESULT and END
 * markers with a fixed list. It needs a chromium executable on the PATH and the working directory
 * at the project root.
 */
package com.syderix.livekit;

import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The bundled page in a real browser (Debian's headless Chromium), with a NativeJarvis that records
 * its calls: what it shows for the states it is given, and what each of its controls calls.
 */
public class PageTest {
    /**
     * The Proxy's get trap returns a function for any property name, so every bridge method the
     * page calls is recorded as name(arguments joined by commas), without the methods being
     * listed.
     */
    static final String RECORDER = "<script>var calls = [];"
            + "window.NativeJarvis = new Proxy({}, {get: function (t, name) { return function () {"
            + " calls.push(name + '(' + [].slice.call(arguments).join(',') + ')'); }; }});</script>";
    /**
     * Order matters: the first six entries of seen come from state reads, the calls come from
     * clicking every button in document order, and the last step replaces the whole body text with
     * RESULT, then seen and calls joined by newlines, then END.
     */
    static final String CHECK = "<script>"
            + "jarvisNativeState('listening', 'Te escucho', true);"
            + "var seen = [document.getElementById('state').textContent + ' ' + document.getElementById('state').className];"
            + "jarvisArtifactState(JSON.stringify({ok: true, active: {id: 'art_1', kind: 'oauth', title: 'Conecta',"
            + " payload: {url: 'https://code.example/x', fields: [{name: 'nombre'}]}}}));"
            + "seen.push(document.getElementById('artifact').hidden + ' ' + document.getElementById('artifactTitle').textContent);"
            + "document.querySelector('input[name=nombre]').value = 'Ana';"
            + "document.getElementById('clientId').value = 'cli-7';"
            + "document.querySelectorAll('button').forEach(function (b) { b.click(); });"
            + "jarvisArtifactUploading('informe.pdf'); seen.push(document.getElementById('artifactMessage').textContent);"
            + "jarvisArtifactError('No pude subir'); seen.push(document.getElementById('artifactMessage').textContent);"
            + "jarvisShow('idle', 'Abriendo Hermes…'); seen.push(document.getElementById('state').textContent);"
            + "jarvisArtifactState('{\"ok\":true,\"active\":null}'); seen.push(document.getElementById('artifact').hidden);"
            + "document.body.textContent = 'RESULT' + seen.concat(calls).join('\\n') + 'END';"
            + "</script>";

    @Test public void thePageShowsWhatItIsToldAndEachControlCallsItsBridgeMethod() throws Exception {
        String page = new String(Files.readAllBytes(Path.of("src/main/assets/ui/index.html")), StandardCharsets.UTF_8);
        // String.replace changes every occurrence, so the recorder goes before each script block
        // of the page. The check sits just before </body>, so it runs after the page's own scripts
        // have defined their functions.
        String result = chromium(page.replace("<script>", RECORDER + "<script>").replace("</body>", CHECK + "</body>"));
        // The first six lines are the seen values and the rest are bridge calls in click order,
        // ending with the artifact actions.
        assertEquals(String.join("\n",
                "Te escucho on", "false Conecta", "Subiendo informe.pdf…", "No pude subir", "Abriendo Hermes…", "true",
                "connectNow()", "hangUp()", "stopListening()", "info()",
                "openHermes()", "openOpenCode()", "projects()", "logout()",
                "openExternal(https://code.example/x)",
                "artifactAction({\"action\":\"form\",\"id\":\"art_1\",\"values\":{\"nombre\":\"Ana\"}})",
                "artifactAction({\"action\":\"oauth_config\",\"id\":\"art_1\",\"client_id\":\"cli-7\"})",
                "pickArtifactFile(*/*)",
                "artifactAction({\"action\":\"close\",\"id\":\"art_1\"})"), result);
    }

    /** Loads the page in the browser and gives what its scripts wrote between RESULT and END. */
    static String chromium(String html) throws Exception {
        // One temporary directory holds both the page file and the browser profile given with
        // --user-data-dir.
        Path dir = Files.createTempDirectory("page");
        Path file = dir.resolve("index.html");
        Files.write(file, html.getBytes(StandardCharsets.UTF_8));
        // --dump-dom makes Chromium print the serialized DOM on standard output once the page has
        // loaded; standard error is discarded, so only the DOM arrives on the stream that is read.
        Process browser = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-background-networking", "--disable-component-update", "--disable-sync", "--no-first-run",
                "--user-data-dir=" + dir.resolve("profile"), "--dump-dom", file.toUri().toString())
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // The output is read to its end before waiting, so the browser is never blocked on a full
        // pipe; the wait then lasts at most 60 seconds.
        String dom = new String(browser.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        browser.waitFor(60, TimeUnit.SECONDS);
        // Adding 6 skips the RESULT marker itself; & in text is serialized as &amp; and is
        // restored here. For a body of RESULTa\nbEND the method returns a\nb.
        return dom.substring(dom.indexOf("RESULT") + 6, dom.indexOf("END")).replace("&amp;", "&");
    }
}
