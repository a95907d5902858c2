/*
 * Backs receipt state with the service's notice client, which records, lists, acknowledges and
 * clears played JSON notice events.
 */
package com.syderix.livekit

import org.json.JSONObject

internal class ReceiptStore(private val service: VoiceService) : VoiceState.Receipt.Store<JSONObject> {
    override fun remember(event: JSONObject) = service.noticeClient.rememberPlayed(event)
    override fun played() = service.noticeClient.played()
    override fun ack(event: JSONObject) = service.noticeClient.ack(event)
    override fun clear() = service.noticeClient.clearPlayed()
}
