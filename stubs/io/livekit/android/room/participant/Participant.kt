/* Stand-in for the LiveKit SDK's participants: see io.livekit.android.LiveKit. */
package io.livekit.android.room.participant

open class Participant(val identity: Identity?) {
    @JvmInline
    value class Identity(val value: String)
}

class RemoteParticipant(identity: Identity) : Participant(identity)

class LocalParticipant(identity: Identity) : Participant(identity) {
    @Volatile var microphone = false
        internal set

    /** Publishes or mutes the microphone track; true once it is published. */
    suspend fun setMicrophoneEnabled(enabled: Boolean): Boolean {
        microphone = enabled
        return true
    }
}
