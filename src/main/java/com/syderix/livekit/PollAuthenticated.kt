/*
 * Reports, each time it is invoked, whether the service's notice client is authenticated.
 */
package com.syderix.livekit

internal class PollAuthenticated(private val service: VoiceService) : () -> Boolean {
  override fun invoke(): Boolean = service.noticeClient.authenticated()
}
