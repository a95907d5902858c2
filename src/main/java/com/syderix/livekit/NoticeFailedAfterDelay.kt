package com.syderix.livekit

import kotlinx.coroutines.delay

/**
 * Waits sixty seconds, then queues NOTICE_FAILED tagged with the given auth generation.
 */
internal suspend fun VoiceService.noticeFailedAfterDelay(generation: Long) { delay(60_000L); commands.trySend(VoiceService.Command("NOTICE_FAILED", authGeneration = generation)) }
