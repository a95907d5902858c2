/*
 * Runs an on-device Vosk recognizer over 16 kHz mono microphone audio on a daemon thread and
 * reports readiness, the start phrase, the stop command or failures to a Listener on the main
 * thread. prepare unpacks the model asynchronously, and start either waits for that load through
 * the wanted flag or launches capture at once. Start, stop, close and the load callbacks are
 * serialized on gate, while the capture thread never takes gate. That thread instead compares the
 * shared generation with its own token and ends, suppressing its callbacks, once stop or a newer
 * start moves it.
 */
package com.syderix.livekit;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.StorageService;

/**
 * Microphone + Vosk runtime. It recognizes the start phrase and the command
 * "desactiva escucha". Generations make stop/start idempotent: a stop call wakes the capture
 * and waits for the previous thread, which is what keeps two readers off one microphone.
 */
public final class WakeListener {

    /**
     * Each callback is posted to the main looper and dropped if the listener was closed or the
     * generation that produced it is no longer current.
     */
    public interface Listener {
        void onReady();
        /** The recognized utterance that started the call. */
        void onWake(String utterance);
        void onStopRequested();
        void onError(String message);
    }

    /**
     * AudioRecord and Recognizer must agree on this rate.
     */
    private static final int RATE = 16000;
    private final Context context;
    private final Listener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Guards model and loading, and orders start, stop and close against the model-load callbacks.
     */
    private final Object gate = new Object();

    private Model model;
    private boolean loading;
    /**
     * Remembers that listening was asked for, so a model that finishes loading later starts
     * capture by itself.
     */
    private volatile boolean wanted;
    private volatile boolean closed;
    private volatile boolean running;
    /**
     * Raised by every capture start and every stop; a capture thread keeps running only while this
     * equals its token.
     */
    private volatile long generation;
    /**
     * Published so stop() can halt the recording from outside the capture thread.
     */
    private volatile AudioRecord record;
    private volatile Thread thread;
    private volatile String status = "inactivo";

    public WakeListener(Context context, Listener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    public void prepare() {
        synchronized (gate) {
            // Returns if closed, already loaded or still loading, so at most one unpack is in
            // flight.
            if (closed || model != null || loading) return;
            loading = true;
            StorageService.unpack(
                context,
                "model-es",
                "model-es",
                loaded -> {
                    synchronized (gate) {
                        loading = false;
                        // A model loaded after close has no owner, so it is closed here.
                        if (closed) {
                            loaded.close();
                            return;
                        }
                        model = loaded;
                        // A start() that came in during loading is honoured now.
                        if (wanted) startLocked();
                    }
                },
                error -> {
                    synchronized (gate) {
                        loading = false;
                        // Load failures are reported only while listening is still wanted;
                        // clearing wanted keeps a later load from starting capture unasked.
                        if (closed || !wanted) return;
                        wanted = false;
                        status = "error del modelo";
                        postError(generation, "No se pudo cargar la palabra Alexa en este teléfono.");
                    }
                }
            );
        }
    }

    public String status() {
        return status;
    }

    public void start() {
        synchronized (gate) {
            if (closed) return;
            wanted = true;
            // prepare re-enters gate (Java monitors are reentrant); the load callback then calls
            // startLocked because wanted is already set.
            if (model == null) {
                status = "cargando palabra local";
                prepare();
            } else {
                startLocked();
            }
        }
    }

    /**
     * Callers hold gate. Joining the previous thread first means two AudioRecords are never open
     * at once from this class. Example: generation 4 becomes 5 for the new thread; a stop makes it
     * 6 and that thread's loop ends.
     */
    private void startLocked() {
        if (running || closed || !wanted) return;
        joinCapture();
        running = true;
        long active = ++generation;
        Model activeModel = model;
        thread = new Thread(() -> capture(activeModel, active), "jarvis-wake");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Flags and generation change before the recording is halted and the thread joined. Joining
     * inside gate is deadlock-free because capture never locks gate.
     */
    public void stop() {
        synchronized (gate) {
            wanted = false;
            running = false;
            generation++;
            status = "en pausa";
            AudioRecord active = record;
            if (active != null) {
                try { active.stop(); } catch (Exception ignored) {}
            }
            joinCapture();
        }
    }

    private void joinCapture() {
        Thread captured = thread;
        // The self check keeps the capture thread from joining itself.
        if (captured == null || captured == Thread.currentThread()) return;
        boolean interrupted = false;
        // Loops because join can be interrupted; the interrupt flag is restored afterwards.
        while (captured.isAlive()) {
            try {
                captured.join();
            } catch (InterruptedException ignored) {
                interrupted = true;
            }
        }
        // Cleared only if no newer thread replaced it meanwhile.
        if (thread == captured) thread = null;
        if (interrupted) Thread.currentThread().interrupt();
    }

    public void close() {
        synchronized (gate) {
            // Set before stop so pending posted callbacks are dropped; the model is closed only
            // after the capture thread is joined.
            closed = true;
            stop();
            if (model != null) {
                model.close();
                model = null;
            }
        }
    }

    public boolean isRunning() {
        return running;
    }

    @SuppressLint("MissingPermission")
    private void capture(Model activeModel, long active) {
        AudioRecord localRecord = null;
        Recognizer recognizer = null;
        AcousticEchoCanceler canceler = null;
        try {
            int minimum = AudioRecord.getMinBufferSize(
                RATE,
                AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT
            );
            // getMinBufferSize returns a non-positive value for an unsupported format or an error.
            if (minimum <= 0) throw new IllegalStateException("formato de audio no soportado");

            int[] sources = {
                MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                MediaRecorder.AudioSource.VOICE_RECOGNITION,
                MediaRecorder.AudioSource.MIC
            };
            // Sources are tried in order; the first that both initializes and actually records
            // wins, and each failed one is released.
            for (int source : sources) {
                if (!running || generation != active) return;
                try {
                    // Twice the minimum but at least 6400 bytes, which is 200 ms of 16-bit mono at
                    // 16 kHz.
                    localRecord = new AudioRecord(
                        source,
                        RATE,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(minimum * 2, 6400)
                    );
                    if (localRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                        throw new IllegalStateException("micrófono no inicializado");
                    }
                    localRecord.startRecording();
                    if (localRecord.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                        throw new IllegalStateException("no graba");
                    }
                    break;
                } catch (Exception failed) {
                    if (localRecord != null) localRecord.release();
                    localRecord = null;
                }
            }
            if (localRecord == null) throw new IllegalStateException("No pude abrir el micrófono.");
            record = localRecord;
            // Rechecked after publishing: a stop that ran while record was still null could not
            // halt it, so this return lets finally release it.
            if (!running || generation != active) return;

            // Echo cancellation is best effort; without it capture goes on all the same.
            if (AcousticEchoCanceler.isAvailable()) {
                try {
                    canceler = AcousticEchoCanceler.create(localRecord.getAudioSessionId());
                    if (canceler != null) canceler.setEnabled(true);
                } catch (Exception ignored) {}
            }

            recognizer = new Recognizer(activeModel, RATE);

            status = "escuchando «Alexa»";
            main.post(() -> {
                if (!closed && running && generation == active) listener.onReady();
            });

            // 1280 bytes is 640 samples, 40 ms of audio.
            byte[] buffer = new byte[1280];
            while (running && generation == active) {
                int read = localRecord.read(buffer, 0, buffer.length, AudioRecord.READ_NON_BLOCKING);
                if (read < 0) throw new IllegalStateException("captura interrumpida");
                // A non-blocking read may return nothing; the short sleep keeps the loop checking
                // running and generation without spinning.
                if (read == 0) {
                    Thread.sleep(20);
                    continue;
                }

                // Finals and partials are both checked, so a command acts as soon as it is heard.
                String heard = text(recognizer.acceptWaveForm(buffer, read)
                    ? recognizer.getResult()
                    : recognizer.getPartialResult());
                // Exact after trim and case folding; unlike VoiceState.isStopListening,
                // punctuation is not removed here.
                if (heard.trim().equalsIgnoreCase("desactiva escucha")) {
                    // Both flags are cleared before posting, so nothing restarts capture until the
                    // listener calls start again.
                    running = false;
                    wanted = false;
                    main.post(() -> {
                        if (!closed && generation == active) listener.onStopRequested();
                    });
                    return;
                }
                if (!heard.isEmpty() && CallPhrase.isStart(heard)) {
                    running = false;
                    wanted = false;
                    main.post(() -> {
                        if (!closed && generation == active) listener.onWake(heard);
                    });
                    return;
                }
            }
        } catch (Exception failure) {
            // Failures after a stop, such as a read on a recording halted from outside, are
            // expected and not reported.
            if (running && generation == active) {
                status = "error de micrófono";
                postError(active, "El micrófono dejó de responder.");
            }
        } finally {
            // Release the recognizer first, then the echo canceler and the recording.
            if (recognizer != null) {
                try { recognizer.close(); } catch (Exception ignored) {}
            }
            if (canceler != null) {
                canceler.release();
            }
            if (localRecord != null) {
                try { localRecord.stop(); } catch (Exception ignored) {}
                localRecord.release();
            }
            // Shared fields are reset only if they still belong to this capture, not to a newer
            // one.
            if (record == localRecord) record = null;
            if (generation == active) running = false;
        }
    }

    private void postError(long active, String message) {
        main.post(() -> {
            if (!closed && generation == active) listener.onError(message);
        });
    }

    /**
     * Vosk finals carry "text" and partials "partial"; malformed JSON yields an empty string,
     * never null.
     */
    private static String text(String json) {
        try {
            JSONObject parsed = new JSONObject(json);
            return parsed.optString("text", parsed.optString("partial", ""));
        } catch (Exception ignored) {
            return "";
        }
    }
}
