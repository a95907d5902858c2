/*
 * Cancels a pending poll job and suspends until it has fully finished.
 */
package com.syderix.livekit

import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin

internal class CancelAndJoinPoll(private val pendingPoll: Job) {
  suspend fun run() = pendingPoll.cancelAndJoin()
}
