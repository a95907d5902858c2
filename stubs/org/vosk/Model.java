/*
 * Stand-in for the Vosk speech engine's Model (org.vosk). No Spanish model is served here, the
 * desktop jar has no Arm library and vosk-android is not served: this Model only checks that the
 * unpacked model folder exists; the Recognizer beside it reads the PCM it is fed as UTF-8 text.
 */
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model implements AutoCloseable {
    private boolean closed;

    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("Failed to create a model");
    }

    boolean isClosed() { return closed; }

    @Override public void close() { closed = true; }
}
