/*
 * A reusable function object that maps a transcription segment to its text.
 */
package com.syderix.livekit

import io.livekit.android.room.types.TranscriptionSegment

internal object TranscriptSegmentText : (TranscriptionSegment) -> CharSequence { override fun invoke(it: TranscriptionSegment) = it.text }
