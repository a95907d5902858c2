/* Stand-in for the LiveKit SDK's Room: see io.livekit.android.LiveKit. */
package io.livekit.android.room

import android.content.Context
import io.livekit.android.LiveKitServer
import io.livekit.android.events.EventListenable
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.participant.LocalParticipant
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import kotlinx.coroutines.flow.MutableSharedFlow

class Room internal constructor(@Suppress("UNUSED_PARAMETER") context: Context) {
    private val flow = MutableSharedFlow<RoomEvent>(extraBufferCapacity = 64)
    val events = EventListenable(flow)
    val localParticipant = LocalParticipant(Participant.Identity("user"))
    internal val remote = java.util.concurrent.ConcurrentHashMap<Participant.Identity, RemoteParticipant>()
    val remoteParticipants: Map<Participant.Identity, RemoteParticipant> get() = remote
    var url: String? = null
        private set
    var token: String? = null
        private set
    var released = false
        private set

    /**
     * Unlike the LiveKit SDK, nothing goes over the network: url and token are stored and checked
     * by LiveKitServer, which admits the agent.
     */
    suspend fun connect(url: String, token: String) {
        check(!released) { "room released" }
        this.url = url
        this.token = token
        LiveKitServer.join(this, url, token)
    }

    fun disconnect() {
        LiveKitServer.leave(this)
        remote.clear()
        localParticipant.microphone = false
    }

    fun release() {
        released = true
    }

    internal fun emit(event: RoomEvent) {
        flow.tryEmit(event)
    }
}
