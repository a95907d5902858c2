/*
 * Claims at most one server notice and returns its event with its audio bytes, or null when
 * nothing should play. It requires an authenticated client, pushes any unsynced local toggle
 * before claiming, then merges the server's flag and rechecks local state, synchronizing on the
 * shared notices object.
 */
package com.syderix.livekit

import android.content.Context.MODE_PRIVATE
import org.json.JSONObject

internal class NoticePollResult(
    private val service: VoiceService,
    private val generation: Long,
) : () -> Pair<JSONObject, ByteArray>? {
    override fun invoke(): Pair<JSONObject, ByteArray>? {
        if (!service.noticeClient.authenticated()) {
            throw IllegalStateException("inicia sesión")
        }
        service.receipt.flush(service.receiptStore)
        // Read before setEnabled, so synced is given the revision that was sent; the stored flag
        // is cleared only if dirty() then reports no pending change.
        val revision = service.notices.revision()
        // Push the local toggle to the server before claiming a notice
        if (service.notices.dirty()) {
            service.noticeClient.setEnabled(service.notices.enabled())
            synchronized(service.notices) {
                service.notices.synced(revision)
                if (!service.notices.dirty()) {
                    service.getSharedPreferences("syderix-voice", MODE_PRIVATE)
                        .edit()
                        .putBoolean("notices_dirty", false)
                        .commit()
                }
            }
        }
        if (!service.notices.enabled() || !service.voice.acceptsNotice(generation)) {
            return null
        }
        val notice = service.noticeClient.claim()
        // Throws IllegalStateException unless enabled is a boolean and event is present; event
        // itself may be JSON null.
        check(notice["enabled"] is Boolean && notice.has("event"))
        val enabled = notice.getBoolean("enabled")
        // The server state only wins while there is no unsynced local change
        synchronized(service.notices) {
            if (!service.notices.dirty()) {
                service.notices.serverEnabled(enabled)
            }
        }
        if (!enabled) {
            return null
        }
        if (!service.notices.enabled()) {
            return null
        }
        if (notice.isNull("event")) {
            return null
        }
        // Rechecked because the generation may stop being accepted while claim runs.
        if (!service.voice.acceptsNotice(generation)) {
            return null
        }
        val event = notice.getJSONObject("event")
        return Pair(event, service.noticeClient.audio(event))
    }
}
