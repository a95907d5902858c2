/*
 * Stand-in for the LiveKit call SDK (io.livekit.android). The real SDK needs WebRTC's Android-only
 * native libraries and a LiveKit server, neither of which runs here. LiveKit.create gives a Room;
 * LiveKitServer is the far side of the call: it checks the url and token a room connects with,
 * sends the agent in, and lets a check make the agent leave, transcribe speech, send data or drop
 * the call.
 */
package io.livekit.android

import android.content.Context
import io.livekit.android.events.RoomEvent
import io.livekit.android.room.Room
import io.livekit.android.room.participant.Participant
import io.livekit.android.room.participant.RemoteParticipant
import io.livekit.android.room.types.TranscriptionSegment

object LiveKit {
    @JvmStatic
    fun create(appContext: Context): Room = Room(appContext)
}

/** The server side of every room this process connects. */
object LiveKitServer {
    /** The room connected last, while it is connected. */
    @JvmStatic @Volatile var room: Room? = null
        private set

    /** The identity the dispatched agent joins with. */
    const val AGENT = "agent-voice"

    internal fun join(room: Room, url: String, token: String) {
        require(url.startsWith("wss://")) { "url inválida" }
        require(token.isNotBlank()) { "token vacío" }
        this.room = room
        agentJoins()
    }

    internal fun leave(room: Room) {
        if (this.room === room) this.room = null
    }

    private fun connected(): Room = checkNotNull(room) { "no call" }

    @JvmStatic fun agentJoins() {
        val room = connected()
        val agent = RemoteParticipant(Participant.Identity(AGENT))
        room.remote[agent.identity!!] = agent
        room.emit(RoomEvent.ParticipantConnected(room, agent))
    }

    @JvmStatic fun agentLeaves() {
        val room = connected()
        val agent = room.remote.remove(Participant.Identity(AGENT)) ?: return
        room.emit(RoomEvent.ParticipantDisconnected(room, agent))
    }

    /** Speech of the local user, as the agent's transcription sends it back word by word. */
    @JvmStatic fun transcribe(text: String) {
        val room = connected()
        val segments = text.split(" ").filter { it.isNotEmpty() }.mapIndexed { index, word ->
            TranscriptionSegment("seg-$index", word, "es", 0, 0, true, 0, 0)
        }
        room.emit(RoomEvent.TranscriptionReceived(room, segments, room.localParticipant))
    }

    @JvmStatic fun sendData(topic: String, data: ByteArray) {
        val room = connected()
        room.emit(RoomEvent.DataReceived(room, data, room.remote[Participant.Identity(AGENT)], topic))
    }

    /** The server ends the call. */
    @JvmStatic fun drop() {
        val room = connected()
        leave(room)
        room.emit(RoomEvent.Disconnected(room, null))
    }
}
