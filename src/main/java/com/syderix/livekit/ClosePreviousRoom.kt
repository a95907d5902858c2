/*
 * Disconnects an old room and releases it even if disconnecting throws.
 */
package com.syderix.livekit

import io.livekit.android.room.Room

internal fun closePreviousRoom(previous: Room) {
    try {
        previous.disconnect()
    } finally {
        previous.release()
    }
}
