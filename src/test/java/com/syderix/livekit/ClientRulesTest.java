/*
 * Checks that NoticeClient and ArtifactClient refuse malformed, oversized or mistyped backend
 * answers. Each case sets one scripted answer with answerNext and expects one exception. fails
 * compares the exception's message with a fixed string. Where asked, the client must also be left
 * unauthenticated.
 */
package com.syderix.livekit;

import static com.syderix.livekit.AndroidHost.backend;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.net.Uri;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The checks NoticeClient and ArtifactClient make of every answer, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ClientRulesTest {
    /**
     * The single message for every refused notice answer, whatever the cause.
     */
    static final String INVALID = "Invalid notice data. Sign in again or try later.";
    NoticeClient client;

    @Before public void setUp() throws Exception {
        AndroidHost.setUp();
        client = new NoticeClient(SessionTest.app());
    }

    @After public void tearDown() { AndroidHost.tearDown(); }

    void signIn() throws IOException { client.login(backend.email(), backend.password().toCharArray()); }

    /**
     * A runnable that may throw checked exceptions, so client methods can be passed as method
     * references.
     */
    interface Call { void run() throws Exception; }

    /**
     * fail throws an AssertionError, which is not an Exception, so a call that returns normally is
     * reported instead of being swallowed by the catch.
     */
    static void fails(String message, Call call) {
        try { call.run(); fail("expected " + message); }
        catch (Exception error) { assertEquals(message, error.getMessage()); }
    }

    /**
     * Builds a login answer with fixed owner and device, appending extra fields before the closing
     * brace: auth("abc", 100, "") gives {"token":"abc","owner":"o","device":"d","expires":100}.
     */
    static String auth(String token, long expires, String extra) {
        return "{\"token\":\"" + token + "\",\"owner\":\"o\",\"device\":\"d\",\"expires\":" + expires + extra + "}";
    }

    @Test public void aLoginAnswerMustHoldExactlyAValidUnexpiredSession() {
        // expires is in epoch seconds, ten minutes ahead here; the refused answers add an unknown
        // field, put a space in the token or expired one second ago.
        long later = System.currentTimeMillis() / 1000 + 600;
        String[] refused = {
            auth("abc", later, ",\"admin\":true"),
            auth("a b", later, ""),
            auth("abc", System.currentTimeMillis() / 1000 - 1, ""),
        };
        for (String answer : refused) {
            backend.answerNext(200, "application/json", answer);
            fails(INVALID, this::signIn);
            assertFalse(client.authenticated());
        }
        // A valid body still fails under a text/plain content type, and so does one padded with
        // 17,000 characters.
        backend.answerNext(200, "text/plain", auth("abc", later, ""));
        fails(INVALID, this::signIn);
        backend.answerNext(200, "application/json", auth("abc", later, ",\"pad\":\"" + "x".repeat(17_000) + "\""));
        fails(INVALID, this::signIn);
        // A server error gets its own message rather than INVALID.
        backend.answerNext(503, "application/json", "{}");
        fails("Notice request failed. Try again later.", this::signIn);
        fails(INVALID, () -> client.login("sin-arroba", "x".toCharArray()));
        assertFalse(client.authenticated());
    }

    @Test public void withoutAUsableRecordNothingIsSentAndTheFixedMessagesSayWhy() throws Exception {
        fails("Notice session expired. Sign in again.", client::claim);
        // A stored auth value that cannot be read gives the storage message and leaves the client
        // signed out.
        SessionTest.app().getSharedPreferences("notice_session_v1", Context.MODE_PRIVATE).edit().putString("auth", "AAAA").commit();
        fails("Cannot read or save notice session. Sign out and sign in again.", client::claim);
        assertFalse(client.authenticated());
    }

    @Test public void claimedEventsAreCheckedFieldByFieldAndAnAckNeedsItsReceipt() throws Exception {
        signIn();
        String event = "{\"id\":\"n1\",\"source\":\"hermes\",\"status\":\"complete\",\"session\":\"s\",\"execution\":\"e\",\"claim\":\"c\",\"text\":\"t\"}";
        // A differing source, an event while disabled, a string enabled flag and trailing data
        // after the JSON each fail, as does acking an event never claimed.
        backend.answerNext(200, "application/json", "{\"enabled\":true,\"event\":" + event.replace("hermes", "mail") + "}");
        fails(INVALID, client::claim);
        backend.answerNext(200, "application/json", "{\"enabled\":false,\"event\":" + event + "}");
        fails(INVALID, client::claim);
        backend.answerNext(200, "application/json", "{\"enabled\":\"true\",\"event\":null}");
        fails(INVALID, client::claim);
        backend.answerNext(200, "application/json", "{\"enabled\":true,\"event\":null} {}");
        fails(INVALID, client::claim);
        fails(INVALID, () -> client.ack(new JSONObject(event)));

        String id = backend.queueNotice("Listo");
        JSONObject first = client.claim().getJSONObject("event");
        // The claimed event's audio must end with the queued notice's text.
        assertTrue(new String(client.audio(first), "UTF-8").endsWith("Listo"));
        client.rememberPlayed(first);
        client.claim();
        // The claim moved on: the ack of the first one gets a 409 and is repaired with a fresh claim.
        client.ack(first);
        assertTrue(backend.acked(id));
        // Three claims: the two made here and the one the ack made.
        assertEquals(3, backend.claims(id));
    }

    @Test public void theArtifactClientKeepsItsCapsAndTellsAnExpiredSessionApart() throws Exception {
        signIn();
        ArtifactClient artifacts = new ArtifactClient(client);
        // An ok false answer surfaces the backend's own error, a missing ok the generic failure, a
        // 70,000-character pad the size cap, and a JSON array the invalid message.
        backend.answerNext(200, "application/json", "{\"ok\":false,\"error\":\"Sin cuota\"}");
        fails("Sin cuota", artifacts::state);
        backend.answerNext(200, "application/json", "{\"active\":null}");
        fails("Artifact request failed.", artifacts::state);
        backend.answerNext(200, "application/json", "{\"ok\":true,\"pad\":\"" + "x".repeat(70_000) + "\"}");
        fails("Artifact response too large.", artifacts::pairCode);
        backend.answerNext(200, "application/json", "[1]");
        fails("Invalid artifact response.", artifacts::state);

        Uri big = Uri.parse("content://documents/grande.bin");
        org.robolectric.Shadows.shadowOf(SessionTest.app().getContentResolver()).registerInputStream(big, new InputStream() {
            // One byte over 32 MiB, 33,554,433 in all; reads report counts without writing,
            // leaving zeros in the buffer.
            long left = 32L * 1024 * 1024 + 1;
            @Override public int read() { return left-- > 0 ? 0 : -1; }
            @Override public int read(byte[] b, int off, int len) {
                if (left <= 0) return -1;
                int n = (int) Math.min(len, left);
                left -= n;
                return n;
            }
        });
        // An id with no artifact open fails as No active artifact; once one is open the size cap
        // message follows.
        fails("No active artifact.", () -> artifacts.upload(SessionTest.app().getContentResolver(), big, "art_123"));
        String id = backend.openArtifact("document", "Doc", new JSONObject().put("mode", "page"));
        fails("El archivo supera 32 MB.", () -> artifacts.upload(SessionTest.app().getContentResolver(), big, id));
        backend.revokeSessions();
        // A revoked session surfaces as the AuthExpired type, not as a message.
        try { artifacts.state(); fail(); } catch (ArtifactClient.AuthExpired expected) { }
    }
}
