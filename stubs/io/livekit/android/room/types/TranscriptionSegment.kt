/* Stand-in for the LiveKit SDK's transcription segment: see io.livekit.android.LiveKit. */
package io.livekit.android.room.types

data class TranscriptionSegment(
    val id: String,
    val text: String,
    val language: String,
    val startTime: Long,
    val endTime: Long,
    val final: Boolean,
    val firstReceivedTime: Long,
    val lastReceivedTime: Long,
)
