/*
 * Pushes an enabled flag to the notice client only while this action's revision is still current
 * and voice is not stopped, so a stale action does nothing.
 */
package com.syderix.livekit

import android.content.Context.MODE_PRIVATE

internal class SetNoticesEnabledAction(
  private val service: VoiceService,
  private val revision: Long,
  private val enabled: Boolean,
) : () -> Unit {
  override fun invoke() {
    if (service.notices.revision() == revision && !service.voice.isStopped()) {
      service.noticeClient.setEnabled(enabled)
      synchronized(service.notices) {
        service.notices.synced(revision)
        // The stored dirty flag is cleared only once notices no longer report dirty, checked under
        // the same lock as the synced call.
        if (!service.notices.dirty()) {
          service.getSharedPreferences("syderix-voice", MODE_PRIVATE).edit()
              .putBoolean("notices_dirty", false).commit()
        }
      }
    }
  }
}
