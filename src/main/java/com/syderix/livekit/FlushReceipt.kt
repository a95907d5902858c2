/*
 * Flushes the service's receipt state into its notice-client-backed receipt store.
 */
package com.syderix.livekit

internal fun VoiceService.flushReceipt() = receipt.flush(receiptStore)
