/*
 * Persists the receipt state right away through the notice-client-backed store.
 */
package com.syderix.livekit

internal fun VoiceService.persistReceiptNow() = receipt.persist(receiptStore)
