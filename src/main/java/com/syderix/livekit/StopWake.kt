/*
 * Stops the service's wake component by delegating directly to it.
 */
package com.syderix.livekit

internal fun VoiceService.stopWake() = wake.stop()
