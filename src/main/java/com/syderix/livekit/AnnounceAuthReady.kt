/*
 * Checks sign-in on the IO dispatcher, then either queues an AUTH_READY command carrying both
 * request markers or stops voice.
 */
package com.syderix.livekit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

internal suspend fun VoiceService.announceAuthReady(authGeneration: Long, authRequest: Long) {
    val authenticated = runInterruptible(Dispatchers.IO) { noticeClient.authenticated() }
    // Shutdown is checked again after the possibly slow check, so a stopping service neither
    // queues nor stops.
    if (!voice.isStopped() && !destroying) {
        if (authenticated) {
            commands.trySend(VoiceService.Command("AUTH_READY", authGeneration = authGeneration, authRequest = authRequest))
        } else {
            stopVoice("Inicia sesión para activar voz y avisos privados.")
        }
    }
}
