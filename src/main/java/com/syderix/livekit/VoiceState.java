package com.syderix.livekit;

import java.util.List;
import java.util.Locale;

/**
 * The ordering rules for turning the microphone into a call. The transitions live here, under
 * one lock, behind generation tokens the callers must present. A call attempt is a small state
 * machine — WAIT, NOTICE, CONNECTING, CONNECTED, STOPPED — and every entry into NOTICE or
 * CONNECTING advances the generation, so a delayed answer about an older take can never flip
 * a newer one. The few pure rules UI threads consult directly are static.
 */
public final class VoiceState {

    /**
     * STOPPED is never left: only stop() enters it, hangUp() keeps it, and startCall and
     * startNotice accept neither it nor the states after it.
     */
    private enum State { WAIT, NOTICE, CONNECTING, CONNECTED, STOPPED }

    private State state = State.WAIT;
    /**
     * Starts at 0 and only grows. Tokens are compared by equality, so any bump makes every token
     * handed out earlier stale.
     */
    private long generation;
    private boolean callPending;
    private boolean micEnabled = true;

    /** "desactiva escucha" arrives as a voice command. Normalization drops case and the
     *  punctuation Vosk adds to finals; only the full phrase matches. */
    public static boolean isStopListening(String command) {
        return normalized(command).equals("desactiva escucha");
    }

    private static String normalized(String command) {
        if (command == null) return "";
        // Runs of punctuation and whitespace become one space before trimming, so "¡Desactiva,
        // escucha!" turns into "desactiva escucha". Null gives "", which matches no phrase.
        return command.toLowerCase(Locale.ROOT).replaceAll("[\\p{P}\\s]+", " ").trim();
    }

    /**
     * The voice forms of the notices preference. -1 turns it off, +1 turns it on, 0 is not a
     * command at all. Same normalized matching as "desactiva escucha": full phrases only.
     */
    public static int noticePreference(String command) {
        String phrase = normalized(command);
        if (phrase.equals("no me avises")) return -1;
        if (phrase.equals("activa avisos")) return 1;
        return 0;
    }

    /**
     * Joins only the words marked final, separated by single spaces.
     */
    public static String finalizedUtterance(List<String> words, List<Boolean> finalized) {
        StringBuilder out = new StringBuilder();
        // finalized needs at least as many entries as words, and no null entries. Example:
        // ["hola","que","tal"] with [true,false,true] gives "hola tal".
        for (int i = 0; i < words.size(); i++) {
            if (!finalized.get(i)) continue;
            if (out.length() > 0) out.append(' ');
            out.append(words.get(i));
        }
        return out.toString();
    }

    public synchronized void requestCall() {
        // Otherwise the flag is set even during a call. While it stays set, wakeAllowed and
        // noticeAllowed both refuse, until startCall, hangUp or stop clears it.
        if (!micEnabled || state == State.STOPPED) return;
        callPending = true;
    }

    public synchronized boolean startCall() {
        // From NOTICE this takes over the running notice: the generation bump makes that notice's
        // finishNotice token stale. CONNECTING, CONNECTED and STOPPED refuse.
        if (!micEnabled || (state != State.WAIT && state != State.NOTICE)) return false;
        callPending = false;
        generation++;
        state = State.CONNECTING;
        return true;
    }

    /**
     * The take and the intent, as one transition: the generation advances and NOTICE is left
     * before {@code startIntent} runs, inside the lock that issued the token.
     */
    public synchronized boolean startCall(Runnable startIntent) {
        if (!startCall()) return false;
        // Runs only after the transition succeeded, and while this monitor is held. If it throws,
        // the state has already moved to CONNECTING.
        startIntent.run();
        return true;
    }

    public synchronized long generation() { return generation; }

    /** Connects the current generation, if it is still connecting. */
    public synchronized boolean connected() {
        // The token here is the current one by construction, so only the CONNECTING check can
        // refuse.
        return connected(generation);
    }

    /** CONNECTING → CONNECTED for this token and no other. NOTICE is refused too, so a grant
     *  for a take the outcome already denied opens nothing. */
    public synchronized boolean connected(long take) {
        if (take != generation || state != State.CONNECTING) return false;
        state = State.CONNECTED;
        return true;
    }

    public synchronized boolean isConnected() {
        return state == State.CONNECTED;
    }

    public synchronized boolean isCalling() {
        return state == State.CONNECTING || state == State.CONNECTED;
    }

    public synchronized boolean wakeAllowed() {
        // A pending call blocks waking even in WAIT.
        return state == State.WAIT && !callPending;
    }

    /**
     * Por defecto está activado. Apagado, requestCall y startCall se niegan y mayCapture
     * devuelve false.
     */
    public synchronized boolean micEnabled() {
        return micEnabled;
    }

    public synchronized void setMicEnabled(boolean enabled) {
        micEnabled = enabled;
    }

    /**
     * Whether the microphone may be opened: it has to be enabled and waking has to be allowed.
     */
    public synchronized boolean mayCapture() {
        return mayCapture(micEnabled, wakeAllowed());
    }

    /** The pure rule under {@link #mayCapture()}. */
    public static boolean mayCapture(boolean mic, boolean wakeAllowed) {
        return mic && wakeAllowed;
    }

    public synchronized boolean isStopped() {
        return state == State.STOPPED;
    }

    public synchronized boolean noticeAllowed() {
        return state == State.WAIT && !callPending;
    }

    /** Whether a notice token is still current and a notice may still start. */
    public synchronized boolean acceptsNotice(long take) {
        return take == generation && noticeAllowed();
    }

    public synchronized boolean startNotice() {
        // Requires WAIT with no call pending, so a notice never starts over a call or a requested
        // call.
        if (!noticeAllowed()) return false;
        // Advancing here means any intent issued for an older take now carries a dead token.
        generation++;
        state = State.NOTICE;
        return true;
    }

    /**
     * Ends a notice only if the take that started it is still the current one; returns
     * {@code played} then, false otherwise.
     */
    public synchronized boolean finishNotice(long take, boolean played) {
        if (take != generation || state != State.NOTICE) return false;
        // Advancing again means one token can finish only once; a repeated finish returns false
        // whatever played says.
        generation++;
        state = State.WAIT;
        return played;
    }

    public synchronized void hangUp() {
        callPending = false;
        generation++; // a delayed CONNECTED for a call that already hung up opens nothing
        // A stopped machine stays stopped through a hang-up.
        if (state != State.STOPPED) state = State.WAIT;
    }

    /** Nothing may call again, and no pending-call flag survives. */
    public synchronized void stop() {
        // Every token issued so far goes stale, and since STOPPED is never left, no later call or
        // notice can start.
        generation++;
        callPending = false;
        state = State.STOPPED;
    }

    /**
     * A start is accepted only for a valid token that still names the current generation and
     * while no call is pending.
     */
    public static boolean acceptsStart(long take, long generation, boolean callStillPending) {
        // Negative takes are refused outright; generations from this class start at 0 and only
        // grow.
        return take >= 0 && take == generation && !callStillPending;
    }

    /**
     * Whether a call has to take over the microphone first: when capture was asked for or audio
     * is playing.
     */
    public static boolean needsMicrophoneType(boolean audioPlaying, boolean askedCapture) {
        return askedCapture || audioPlaying;
    }

    /**
     * The notices preference, locally and as last seen on the server. Every local change bumps
     * the revision and marks it dirty until that revision has been synced.
     */
    public static final class Notices {

        private long revision;
        private boolean enabled;
        private boolean dirty;
        private boolean serverEnabled;

        public Notices(boolean enabled, boolean dirty) {
            this.enabled = enabled;
            this.dirty = dirty;
            // The server value starts equal to the local one, and the revision starts at 0.
            serverEnabled = enabled;
        }

        public synchronized boolean enabled() {
            return enabled;
        }

        public synchronized boolean serverEnabled() {
            return serverEnabled;
        }

        public synchronized boolean dirty() {
            return dirty;
        }

        public synchronized long revision() {
            return revision;
        }

        public synchronized void setEnabled(boolean enabled) {
            this.enabled = enabled;
            dirty = true;
            // Bumps even when the value does not change, so a sync already in flight cannot clear
            // this change.
            revision++;
        }

        /** Clean again only if no change came in after the synced revision. */
        public synchronized void synced(long syncedRevision) {
            // Example: a change makes revision 1 and a sync of 1 starts. Another change makes
            // revision 2. synced(1) then leaves dirty true.
            dirty = syncedRevision != revision;
        }

        public synchronized void serverEnabled(boolean enabled) {
            serverEnabled = enabled;
        }
    }

    /**
     * Watches for the agent participant leaving a room. Once armed, it fires after the agent has
     * been absent for {@link #GRACE_MS} without interruption.
     */
    public static final class AgentWatchdog {

        public static final String AGENT_PREFIX = "agent-";
        public static final long GRACE_MS = 20_000;

        private boolean armed;
        /**
         * -1 means no start of absence has been recorded.
         */
        private long absentSince = -1;

        public static boolean isAgent(String identity) {
            return identity != null && identity.startsWith(AGENT_PREFIX);
        }

        public synchronized void arm(long now) {
            armed = true;
            // Arming starts the clock, so an agent that never appears fires GRACE_MS after arm.
            absentSince = now;
        }

        public synchronized void cancel() {
            armed = false;
            absentSince = -1;
        }

        public synchronized boolean armed() {
            return armed;
        }

        /** True once the agent has stayed absent for the grace period; firing disarms. */
        public synchronized boolean observe(boolean present, long now) {
            if (!armed) return false;
            if (present) {
                absentSince = -1;
                return false;
            }
            long since = absentSince;
            // A clock that went backwards restarts the timing instead of firing or waiting.
            if (since < 0 || now < since) {
                absentSince = now;
                return false;
            }
            // Example: absent since 1000, observe at 20999 returns false and at 21000 fires.
            // Afterwards observe returns false until arm is called again.
            if (now - since < GRACE_MS) return false;
            armed = false;
            absentSince = -1;
            return true;
        }
    }

    /**
     * A completed value that has to be remembered durably before it is acknowledged, and
     * cleared from the store once acknowledged.
     */
    public static final class Receipt<K> {

        public interface Store<K> {
            K played() throws Exception;
            void remember(K key) throws Exception;
            void ack(K key) throws Exception;
            void clear() throws Exception;
        }

        private K pending;

        /** The delivery already happened; the value is newer than anything in storage. */
        public synchronized void completed(K value) {
            pending = value;
        }

        /** Remembers the completed value, if any, and forgets it locally. */
        public synchronized void persist(Store<K> store) throws Exception {
            if (pending == null) return;
            // pending is cleared only after remember returns, so a throwing store keeps the value
            // for the next persist.
            store.remember(pending);
            pending = null;
        }

        /**
         * Persists first, then acknowledges and clears whatever value the store holds, which may
         * come from an earlier process.
         */
        public synchronized void flush(Store<K> store) throws Exception {
            persist(store);
            // The stored value may differ from the one just persisted. If ack throws, clear is
            // skipped and the value stays for the next flush.
            K stored = store.played();
            if (stored != null) {
                store.ack(stored);
                store.clear();
            }
        }
    }

    /**
     * Generation tokens for login attempts: only the attempt begun last is current.
     */
    public static final class LoginAttempt {

        private long generation;

        public synchronized long begin() {
            // The first attempt is 1. cancel() bumps too, so afterwards no issued token is
            // current.
            return ++generation;
        }

        /** Invalidates every attempt begun so far. */
        public synchronized void cancel() {
            generation++;
        }

        public synchronized boolean current(long attempt) {
            return attempt == generation;
        }
    }

}
