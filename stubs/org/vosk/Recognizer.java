/*
 * Stand-in for the Vosk Recognizer (see Model). The "audio" it is fed is UTF-8 text, one line per
 * final result; zero bytes are silence. Results are Vosk's JSON: {"text": …} for a final,
 * {"partial": …} for the line heard so far.
 */
package org.vosk;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class Recognizer implements AutoCloseable {
    private final Model model;
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();
    private String result = "";

    public Recognizer(Model model, float sampleRate) {
        if (model.isClosed() || sampleRate <= 0) throw new IllegalArgumentException("Failed to create a recognizer");
        this.model = model;
    }

    /** True when a line ended: the final result is then ready. */
    public boolean acceptWaveForm(byte[] data, int length) {
        if (model.isClosed()) throw new IllegalStateException("model closed");
        boolean done = false;
        for (int i = 0; i < length; i++) {
            if (data[i] == 0) continue;
            if (data[i] == '\n') {
                result = text();
                pending.reset();
                done = true;
            } else {
                pending.write(data[i]);
            }
        }
        return done;
    }

    private String text() {
        return new String(pending.toByteArray(), StandardCharsets.UTF_8).trim();
    }

    public String getResult() {
        return "{\"text\": " + JSONObject.quote(result) + "}";
    }

    public String getPartialResult() {
        return "{\"partial\": " + JSONObject.quote(text()) + "}";
    }

    @Override public void close() { pending.reset(); }
}
