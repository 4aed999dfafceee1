/*
 * Declares a sink for encoded clip frames: it is opened with parameter sets and rotation, is given
 * frames with microsecond timestamps, and is then finished or cancelled.
 */
package evvirel.videodelay.media

import java.nio.ByteBuffer

interface ClipSink {
    fun open(format: ParameterSets, rotationDegrees: Int)

    fun write(frame: ByteBuffer, presentationMicros: Long, isSync: Boolean)

    fun finish()

    fun cancel()

    /** Self-description for logs. */
    fun describe(): String
}
