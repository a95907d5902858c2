/*
 * Runs a foreground service that listens for a wake word, holds a LiveKit voice call and plays
 * notice audio found by polling, reporting each state to a bound page and to its notification. A
 * START or CALL intent passes the stored stop gate, goes foreground, takes a wake lock and starts
 * a session check; the matching AUTH_READY command then starts listening and polling, or goes
 * straight to a call. A wake or a CALL cancels the poll and starts the call through the VoiceState
 * held in voice, whose generation marks each call. Hang-ups, session readiness and notice failures
 * come back as commands consumed in order on the main thread, and each carries the generation it
 * was made for, so stale ones are dropped. stopVoice() releases everything and stops the service.
 */
package com.syderix.livekit

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.media.MediaPlayer
import android.os.Binder
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.os.SystemClock
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import java.io.File
import java.util.function.Consumer
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * The foreground service that listens for «Alexa», holds the call and speaks the notices. Every
 * transition goes through [voice] and its generation tokens; intents, wake events and background
 * answers reach the main thread as [commands] or as coroutines on [scope].
 */
class VoiceService : Service() {

    /** The page's state: a state name, its text and whether a call is on. */
    fun interface Callback {
        /**
         * callOn comes from voice.isConnected() at the moment of publishing.
         */
        fun onState(state: String, text: String, callOn: Boolean)
    }

    /**
     * The generation fields default to -1, and handle() compares them with the current values
     * before acting.
     */
    data class Command(
        val action: String,
        val text: String? = null,
        val generation: Long = -1,
        val authGeneration: Long = -1,
        val authRequest: Long = -1,
    )

    inner class LocalBinder : Binder() {
        fun getService(): VoiceService = this@VoiceService
    }

    private val binder = LocalBinder()
    /**
     * SupervisorJob keeps one failed child from cancelling the others; Main.immediate runs a
     * launch at once when already on the main thread. Cancelled in onDestroy.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Unlimited capacity, so trySend in hangUpCall never fails for lack of room; once closed in
     * onDestroy, sends fail and the consumer loop ends.
     */
    val commands = Channel<Command>(Channel.UNLIMITED)
    val voice = VoiceState()
    val receipt = VoiceState.Receipt<JSONObject>()
    internal val receiptStore = ReceiptStore(this)
    lateinit var noticeClient: NoticeClient
    lateinit var notices: VoiceState.Notices
    lateinit var wake: WakeListener
    val noticePlayer = NoticePlayer()
    /**
     * Stores notices_enabled, notices_dirty, mic_enabled, explicit_stop and request_generation.
     */
    private lateinit var prefs: SharedPreferences
    /**
     * A partial wake lock, acquired once per service in start() and released in releasePower().
     */
    private var power: PowerManager.WakeLock? = null

    /**
     * Set first in onDestroy.
     */
    @Volatile var destroying = false
    var room: Room? = null
    var eventsJob: Job? = null
    var pollCleanup: Job? = null
    var playbackTimeout: Job? = null
    private var callJob: Job? = null
    private var pollJob: Job? = null
    private var authJob: Job? = null
    /**
     * Jobs launched through launchIo, so drainIo can wait for them; the lock is needed because
     * completion handlers may run on IO threads.
     */
    private val ioJobs = mutableListOf<Job>()
    private val watchdog = VoiceState.AgentWatchdog()

    private var callback: Callback? = null
    private var activationCallback: Runnable? = null
    private var panelCallback: Consumer<String>? = null
    /**
     * The last published state and text; setCallback replays them to a new page, and
     * notification() shows text.
     */
    private var state = "idle"
    private var text = "Escucha desactivada"

    /**
     * started: foreground and a request accepted. stopping: between stopVoice and the end of
     * release; onStartCommand then does not stopSelf.
     */
    private var started = false
    /**
     * ready is false until a current AUTH_READY arrives; poll and listen do nothing before that.
     */
    private var ready = false
    private var stopping = false
    /**
     * Set when a CALL comes before the session is confirmed, so AUTH_READY starts the call instead
     * of listening.
     */
    private var callAfterReady = false
    /**
     * Generation of the accepted start request; a MIC intent carrying another value is ignored.
     */
    private var requestGeneration = -1L
    /**
     * Raised on each new start; AUTH_READY and NOTICE_FAILED from an earlier start no longer match
     * and are dropped.
     */
    private var authGeneration = 0L

    override fun onCreate() {
        super.onCreate()
        prefs = getSharedPreferences("syderix-voice", MODE_PRIVATE)
        noticeClient = NoticeClient(applicationContext)
        notices = VoiceState.Notices(prefs.getBoolean("notices_enabled", true), prefs.getBoolean("notices_dirty", false))
        voice.setMicEnabled(prefs.getBoolean("mic_enabled", true))
        wake = WakeListener(this, object : WakeListener.Listener {
            // The waiting text is already shown; a failure's text stays until the next change.
            override fun onReady() = Unit
            override fun onWake(utterance: String) = wakeHeard()
            override fun onStopRequested() = stopVoice()
            override fun onError(message: String) = publish("waiting", message)
        })
        // One consumer on the main thread, so commands run one at a time in send order.
        scope.launch { for (command in commands) handle(command) }
    }

    override fun onBind(intent: Intent?): IBinder = binder

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "com.syderix.livekit.STOP" -> stopVoice()
            "com.syderix.livekit.START", "com.syderix.livekit.CALL" -> start(intent)
            "com.syderix.livekit.MIC" -> {
                // Without the extra, the current generation is used, so the intent is applied.
                val generation = intent.getLongExtra("request_generation", requestGeneration)
                if (generation == requestGeneration) setMicEnabled(intent.getBooleanExtra("mic_enabled", true))
            }
        }
        // An intent that started nothing, such as a rejected START or a MIC before any start,
        // leaves no service behind; stopSelf(startId) does nothing if a later start has arrived.
        if (!started && !stopping) stopSelf(startId)
        // The service is not recreated by the system after being killed.
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        val generation = intent.getLongExtra("request_generation", -1)
        // The gate gets the stored generation and the explicit-stop flag that stopVoice() writes.
        val accepted = VoiceState.acceptsStart(
            generation,
            prefs.getLong("request_generation", 0),
            prefs.getBoolean("explicit_stop", false),
        )
        if (!accepted || voice.isStopped()) return
        val call = intent.action == "com.syderix.livekit.CALL"
        // Repeating the accepted request only upgrades it to a call; nothing else restarts.
        if (started && generation == requestGeneration) {
            if (call) connectNow()
            return
        }
        startForegroundNow()
        started = true
        requestGeneration = generation
        if (power == null) {
            power = (getSystemService(POWER_SERVICE) as PowerManager)
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "syderix:voice").apply { acquire() }
        }
        // A new start must be confirmed again; authorized is the value the answer has to carry
        // back to handle().
        ready = false
        if (call) connectNow()
        val authorized = ++authGeneration
        publish("waiting", "Comprobando la sesión…")
        // Cancels any session check from an earlier start, so only the newest one can report.
        authJob?.cancel()
        authJob = scope.launch { announceAuthReady(authorized, generation) }
    }

    private fun startForegroundNow() {
        // From API 29 the foreground type is passed; the microphone type is added when
        // needsMicrophoneType answers true for the current playback and mic state.
        if (Build.VERSION.SDK_INT >= 29) {
            val microphone = VoiceState.needsMicrophoneType(noticePlayer.playing, voice.micEnabled())
            startForeground(
                41,
                notification(),
                if (microphone) ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
                else ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
            )
        } else {
            startForeground(41, notification())
        }
    }

    private fun handle(command: Command) {
        when (command.action) {
            "AUTH_READY" -> {
                // Drops an answer from an earlier start or request, or one that arrives after a
                // stop.
                if (command.authGeneration != authGeneration || command.authRequest != requestGeneration ||
                    voice.isStopped()) return
                ready = true
                if (callAfterReady) {
                    callAfterReady = false
                    beginCall(false)
                } else {
                    publish("waiting", "Di «Alexa»")
                    listen()
                }
            }
            "NOTICE_FAILED" -> if (command.authGeneration == authGeneration && ready) poll()
            "com.syderix.livekit.HANGUP" -> {
                // Only the call of that generation is ended; a hang-up sent for an earlier call is
                // ignored.
                if (command.generation != voice.generation() || voice.isStopped()) return
                closeCall()
                voice.hangUp()
                publish("waiting", command.text ?: "Di «Alexa»")
                listen()
            }
        }
    }

    /** Waiting: capture for the wake word, and claim a notice when none is being claimed. */
    private fun listen() {
        // Nothing happens before the session check or while voice forbids waking; a disabled mic
        // shows its text but polling still goes on.
        if (!ready || !voice.wakeAllowed()) return
        if (voice.mayCapture()) wake.start()
        else if (!voice.micEnabled()) publish("waiting", "Micrófono desactivado")
        poll()
    }

    private fun poll() {
        // One poll at a time; a second call while one is active returns.
        if (pollJob?.isActive == true || !ready || !voice.wakeAllowed()) return
        // Captured now, so the poll result and a later NOTICE_FAILED belong to this generation and
        // this session check.
        val generation = voice.generation()
        val authorized = authGeneration
        pollJob = scope.launch {
            val result = try {
                // runInterruptible lets cancelling pollJob interrupt the blocking IO thread.
                runInterruptible(Dispatchers.IO) { NoticePollResult(this@VoiceService, generation)() }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failed: Exception) {
                // After a failure, a lost session stops voice without writing explicit_stop;
                // otherwise noticeFailedAfterDelay is handed the session-check value, and handle()
                // later matches it.
                if (!runInterruptible(Dispatchers.IO) { PollAuthenticated(this@VoiceService)() }) {
                    stopVoice("Inicia sesión para activar voz y avisos privados.")
                } else {
                    scope.launch { noticeFailedAfterDelay(authorized) }
                }
                return@launch
            }
            // With no notice: wait 5 s and poll again. pollJob is cleared first, since this job is
            // still active and poll() would otherwise return at once.
            if (result == null) {
                delay(NOTICE_IDLE_MS)
                pollJob = null
                poll()
            } else {
                playNotice(result.first, result.second)
            }
        }
    }

    private fun playNotice(event: JSONObject, audio: ByteArray) {
        // When voice refuses to start a notice, nothing plays.
        if (!voice.startNotice()) return
        // The generation at start, handed to finishNotice so it can judge this playback.
        val take = voice.generation()
        publish("notice", event.optString("text", "Aviso"))
        // Runs at most once per play: it cancels the timeout, records a receipt only when played
        // through, persists on IO, flushes when finishNotice agrees, then resumes waiting unless a
        // call or a stop came meanwhile.
        noticePlayer.play(audio) { played ->
            playbackTimeout?.cancel()
            if (played) receipt.completed(event)
            launchIo {
                runCatching { persistReceiptNow() }
                if (voice.finishNotice(take, played)) runCatching { flushReceipt() }
                withContext(Dispatchers.Main) {
                    if (!voice.isCalling() && !voice.isStopped()) {
                        publish("waiting", "Di «Alexa»")
                        listen()
                    }
                }
            }
        }
        // After 2 minutes it forces done(false); if playback already ended, finished is null and
        // nothing more is reported.
        playbackTimeout = scope.launch {
            delay(PLAYBACK_LIMIT_MS)
            noticePlayer.done(false)
        }
    }

    private fun wakeHeard() {
        activationCallback?.run()
        // Answering a notice continues its conversation.
        beginCall(noticePlayer.playing)
    }

    /** The wake or CALL path: wake stops, the poll is cancelled and joined, then the call starts. */
    private fun beginCall(refresh: Boolean) {
        // Returns while stopped or calling, so a repeated wake does nothing.
        if (voice.isStopped() || voice.isCalling()) return
        stopWake()
        // The poll job is cancelled and joined in its own coroutine, kept in pollCleanup; pollJob
        // is cleared so a new poll can start later.
        pollCleanup = pollJob?.let { pending -> scope.launch { CancelAndJoinPoll(pending).run() } }
        pollJob = null
        // stop() also drops the notice's done callback, so a notice cut off by a call is neither
        // recorded nor followed by a return to listening.
        noticePlayer.stop()
        playbackTimeout?.cancel()
        // The block runs only when voice accepts the call, and it reads the new generation as this
        // call's attempt.
        val started = voice.startCall {
            val attempt = voice.generation()
            publish("connecting", "Conectando…")
            callJob = scope.launch { StartCallTask(this@VoiceService, attempt, refresh).run(this) }
        }
        // When the call is refused, waiting resumes with the text for the current mic setting.
        if (!started) {
            publish("waiting", if (voice.micEnabled()) "Di «Alexa»" else "Micrófono desactivado")
            listen()
        }
    }

    /**
     * The answer must hold "token" and "url"; getString throws otherwise, and the exception
     * reaches the caller.
     */
    fun fetchToken(refresh: Boolean): Pair<String, String> {
        val answer = if (refresh) noticeClient.continuationToken() else noticeClient.voiceToken()
        return Pair(answer.getString("token"), answer.getString("url"))
    }

    fun onRoomEvent(current: Room, event: RoomEvent) {
        // Events from a room that has been replaced or closed are ignored by identity.
        if (current !== room) return
        val attempt = voice.generation()
        when (event) {
            is RoomEvent.TranscriptionReceived -> {
                val speaker = event.participant?.identity?.value
                // The agent's own transcription is ignored, so its speech cannot trigger a stop or
                // a hang-up.
                if (VoiceState.AgentWatchdog.isAgent(speaker)) return
                val words = event.transcriptionSegments.map { TranscriptSegmentText(it).toString() }
                val utterance = VoiceState.finalizedUtterance(words, event.transcriptionSegments.map { it.final })
                if (utterance.isBlank()) return
                // A positive value turns notices on, a negative one turns them off, and zero means
                // the utterance named neither.
                val preference = VoiceState.noticePreference(utterance)
                // Checked in order: stop listening, then the notice preference, then hang-up
                // phrases; an utterance that fits several takes the first.
                when {
                    VoiceState.isStopListening(utterance) -> stopVoice()
                    preference != 0 -> {
                        // commit() writes synchronously before the change is applied, with the
                        // dirty flag set.
                        prefs.edit().putBoolean("notices_enabled", preference > 0).putBoolean("notices_dirty", true).commit()
                        setNoticesEnabled(preference > 0)
                    }
                    MainActivity.isHangUp(utterance) || CallPhrase.isStop(utterance) ->
                        hangUpCall(attempt, "Di «Alexa»")
                }
            }
            is RoomEvent.DataReceived ->
                if (event.topic == "panel") panelCallback?.accept(String(event.data, Charsets.UTF_8))
            is RoomEvent.Disconnected ->
                hangUpCall(attempt, "Llamada terminada · Di «Alexa»")
            else -> Unit
        }
    }

    /** Checks the agent's presence once a second; 20 s without it ends this call. */
    fun startAgentWatch(attempt: Long) {
        // Armed at the current time; the loop ends once the generation moves on or the connection
        // drops.
        watchdog.arm(SystemClock.uptimeMillis())
        scope.launch {
            while (voice.generation() == attempt && voice.isConnected()) {
                // Present when any remote participant's identity is recognised as the agent.
                val present = room?.remoteParticipants?.keys?.any { VoiceState.AgentWatchdog.isAgent(it.value) } == true
                // A true answer from observe() ends this call through the same generation-checked
                // hang-up.
                if (watchdog.observe(present, SystemClock.uptimeMillis())) {
                    hangUpCall(attempt, "El asistente no responde · Di «Alexa»")
                    return@launch
                }
                delay(1_000L)
            }
        }
    }

    /**
     * room is nulled before the old one is closed, so its late events fail the identity check in
     * onRoomEvent.
     */
    fun closeCall() {
        watchdog.cancel()
        callJob?.cancel()
        callJob = null
        eventsJob?.cancel()
        eventsJob = null
        room?.let { previous ->
            room = null
            closePreviousRoom(previous)
        }
    }

    /**
     * The notification is re-posted only while started and not stopped, so a stop does not bring
     * it back after stopForeground.
     */
    fun publish(state: String, text: String) {
        this.state = state
        this.text = text
        val callOn = voice.isConnected()
        callback?.onState(state, text, callOn)
        if (started && !voice.isStopped()) {
            getSystemService(NotificationManager::class.java)!!.notify(41, notification())
        }
    }

    fun notification(): Notification {
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(NotificationChannel("voice", "Escucha", NotificationManager.IMPORTANCE_LOW))
        // The stop action sends STOP to onStartCommand, which leads to the explicit stopVoice().
        val stop = PendingIntent.getService(
            this, 1, Intent(this, VoiceService::class.java).setAction("com.syderix.livekit.STOP"),
            PendingIntent.FLAG_IMMUTABLE,
        )
        val open = PendingIntent.getActivity(
            this, 0, Intent(this, MainActivity::class.java), PendingIntent.FLAG_IMMUTABLE,
        )
        return Notification.Builder(this, "voice")
            .setSmallIcon(android.R.drawable.ic_btn_speak_now)
            .setContentTitle("IA-RVIS")
            .setContentText(text)
            .setContentIntent(open)
            .setOngoing(true)
            .addAction(Notification.Action.Builder(null, "Desactivar escucha", stop).build())
            .build()
    }

    fun isStopped(): Boolean = voice.isStopped()

    fun isStopping(): Boolean = stopping

    /**
     * A new page receives the current state at once, without waiting for the next change.
     */
    fun setCallback(callback: Callback?) {
        this.callback = callback
        callback?.onState(state, text, voice.isConnected())
    }

    fun setActivationCallback(callback: Runnable?) {
        activationCallback = callback
    }

    fun setPanelCallback(callback: Consumer<String>?) {
        panelCallback = callback
    }

    /**
     * Before the session is confirmed, the call is remembered and started by AUTH_READY.
     */
    fun connectNow() {
        if (voice.isStopped()) return
        if (!ready) {
            voice.requestCall()
            callAfterReady = true
        } else {
            beginCall(false)
        }
    }

    fun hangUp() {
        if (voice.isCalling()) hangUpCall(voice.generation(), "Di «Alexa»")
    }

    /** Ends the call of that generation only, with the text the page shows after it. */
    private fun hangUpCall(generation: Long, text: String) {
        // Goes through the command loop, so the hang-up runs on the main thread in order and is
        // checked against the current generation there.
        commands.trySend(Command("com.syderix.livekit.HANGUP", text, generation = generation))
    }

    fun setNoticesEnabled(enabled: Boolean) {
        // Changing and reading the revision under one lock pairs the sent revision with this
        // change.
        val revision = synchronized(notices) {
            notices.setEnabled(enabled)
            notices.revision()
        }
        launchIo { runCatching { SetNoticesEnabledAction(this@VoiceService, revision, enabled)() } }
        // Turning notices on resumes listening and polling; turning them off does not stop a
        // running poll.
        if (enabled) listen()
    }

    fun setMicEnabled(enabled: Boolean) {
        voice.setMicEnabled(enabled)
        // Disabling stops capture at once; the waiting text is not shown during a call.
        if (!enabled) {
            stopWake()
            if (!voice.isCalling()) publish("waiting", "Micrófono desactivado")
        } else if (voice.mayCapture() && ready) {
            publish("waiting", "Di «Alexa»")
            wake.start()
        }
    }

    /** An explicit stop: kept in the preferences, so no automatic start undoes it. */
    fun stopVoice() {
        // The flag and a raised request_generation are committed before stopping, and start()
        // passes both to acceptsStart; a stored 3 becomes 4.
        prefs.edit()
            .putBoolean("explicit_stop", true)
            .putLong("request_generation", prefs.getLong("request_generation", 0) + 1)
            .commit()
        stopVoice("Escucha desactivada")
    }

    fun stopVoice(message: String) {
        // A second stop returns here, so release runs once.
        if (voice.isStopped()) return
        voice.stop()
        // stopping keeps onStartCommand from stopping the service mid-release; ready false blocks
        // listen and poll.
        stopping = true
        ready = false
        authJob?.cancel()
        pollJob?.cancel()
        publish("idle", message)
        scope.launch {
            // finally removes the notification and stops the service even if release throws or the
            // scope is cancelled.
            try {
                stopAudioAndRelease()
            } finally {
                stopping = false
                stopForeground(STOP_FOREGROUND_REMOVE)
                stopSelf()
            }
        }
    }

    private fun launchIo(block: suspend () -> Unit) {
        // Runs on IO and is tracked until it completes, for drainIo.
        val job = scope.launch(Dispatchers.IO) { block() }
        synchronized(ioJobs) { ioJobs.add(job) }
        job.invokeOnCompletion { synchronized(ioJobs) { ioJobs.remove(job) } }
    }

    suspend fun drainIo() {
        // The list is copied under the lock and joined outside it, so completion handlers can
        // remove jobs meanwhile.
        synchronized(ioJobs) { ioJobs.toList() }.joinAll()
    }

    fun releasePower() {
        // Releases only a held lock; nulling it lets a later start() take a new one.
        power?.let { if (it.isHeld) it.release() }
        power = null
    }

    /**
     * destroying is set first; closing the channel ends the command loop, and the scope is
     * cancelled last, after the call, player, wake listener and lock are released.
     */
    override fun onDestroy() {
        destroying = true
        commands.close()
        closeCall()
        noticePlayer.stop()
        wake.close()
        releasePower()
        scope.cancel()
        super.onDestroy()
    }

    /** Plays one notice's audio from a cache file; [done] reports once whether it played through. */
    inner class NoticePlayer {
        /**
         * Non-null while a notice is playing; this is what playing reports.
         */
        private var player: MediaPlayer? = null
        /**
         * The current play's report; done() clears it before calling it, and stop() clears it
         * without calling it.
         */
        private var finished: ((Boolean) -> Unit)? = null
        val playing: Boolean get() = player != null

        fun play(audio: ByteArray, onDone: (Boolean) -> Unit) {
            stop()
            finished = onDone
            try {
                // Each notice overwrites the same cache file; stop() above releases the previous
                // player first.
                val file = File(cacheDir, "notice.mp3").apply { writeBytes(audio) }
                player = MediaPlayer().apply {
                    setDataSource(file.absolutePath)
                    setOnPreparedListener { it.start() }
                    setOnCompletionListener { done(true) }
                    // Returning true marks the error as handled, so the completion listener is not
                    // also called.
                    setOnErrorListener { _, _, _ -> done(false); true }
                    prepareAsync()
                }
            } catch (failed: Exception) {
                done(false)
            }
        }

        /**
         * Reports at most once per play: a second done, such as the timeout after completion,
         * finds finished null and returns.
         */
        fun done(played: Boolean) {
            player?.release()
            player = null
            val report = finished ?: return
            finished = null
            report(played)
        }

        /**
         * Releases without reporting, for a call taking over or the service ending.
         */
        fun stop() {
            player?.release()
            player = null
            finished = null
        }
    }

    private companion object {
        /**
         * 5 s between polls that found no notice, and 2 min before a playing notice is cut off.
         */
        const val NOTICE_IDLE_MS = 5_000L
        const val PLAYBACK_LIMIT_MS = 120_000L
    }
}
