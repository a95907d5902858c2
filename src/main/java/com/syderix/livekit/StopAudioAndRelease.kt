package com.syderix.livekit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun VoiceService.stopAudioAndRelease() {
    try {
        closeCall()
    } finally {
        // Nested finally blocks make each later step run even when closeCall or wake.close throws.
        noticePlayer.stop()
        playbackTimeout?.cancel()
        try {
            withContext(Dispatchers.IO) { wake.close() }
        } finally {
            // Pending IO is drained before the power lock is given up.
            drainIo()
            releasePower()
        }
    }
}
