/*
 * Runs one voice call connection attempt. It waits for any poll cleanup, fetches a token on the IO
 * dispatcher and moves the service to the foreground. It then creates a LiveKit room and, within
 * 30 seconds, connects and publishes the microphone. After the suspending steps it checks that the
 * voice generation still equals this attempt and that voice is not stopped, so a superseded
 * attempt returns quietly. Success publishes the listening state and starts the agent watch. A
 * failure queues a HANGUP command tagged with the attempt, unless the client is signed out, in
 * which case voice is stopped.
 */
package com.syderix.livekit

import android.content.pm.ServiceInfo
import android.os.Build
import io.livekit.android.LiveKit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.withTimeout

internal class StartCallTask(
  private val service: VoiceService,
  private val attempt: Long,
  private val refresh: Boolean,
) {
  suspend fun run(scope: CoroutineScope) {
    try {
      service.pollCleanup?.join()
      val joined = runInterruptible(Dispatchers.IO) { service.fetchToken(refresh) }
      scope.ensureActive()
      if (service.voice.generation() != attempt || service.voice.isStopped()) return
      if (Build.VERSION.SDK_INT >= 29) {
        service.startForeground(
          41,
          service.notification(),
          ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE or
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
      }
      val next = LiveKit.create(service.applicationContext)
      service.room = next
      // Starting undispatched runs the collector until its first suspension, so collection has
      // begun before connect is called.
      service.eventsJob = service.scope.launch(start = CoroutineStart.UNDISPATCHED) {
        next.events.events.collect { service.onRoomEvent(next, it) }
      }
      // On timeout, withTimeout throws TimeoutCancellationException, which is a
      // CancellationException. It is therefore handled by the first catch, which queues HANGUP for
      // a current attempt and then rethrows.
      withTimeout(30_000L) {
        next.connect(joined.second, joined.first)
        ensureActive()
        check(next.localParticipant.setMicrophoneEnabled(true)) { "micrófono no publicado" }
      }
      scope.ensureActive()
      if (service.voice.connected(attempt)) {
        service.publish("listening", "Te escucho")
        service.startAgentWatch(attempt)
      }
    } catch (failure: CancellationException) {
      if (service.voice.generation() == attempt && !service.voice.isStopped()) {
        service.commands.trySend(
          VoiceService.Command(
            "com.syderix.livekit.HANGUP",
            "No se pudo conectar · Di «Alexa»",
            generation = attempt,
          ),
        )
      }
      // Rethrowing lets the cancellation propagate to the caller instead of being swallowed.
      throw failure
    } catch (error: Exception) {
      if (service.voice.generation() != attempt || service.voice.isStopped()) return
      // A failed connection while signed out ends voice instead of retrying
      val authenticated = runInterruptible(Dispatchers.IO) {
        service.noticeClient.authenticated()
      }
      if (!authenticated) {
        service.stopVoice("Inicia sesión para activar voz y avisos privados.")
        return
      }
      service.commands.trySend(
        VoiceService.Command(
          "com.syderix.livekit.HANGUP",
          "No se pudo conectar · Di «Alexa»",
          generation = attempt,
        ),
      )
    }
  }
}
