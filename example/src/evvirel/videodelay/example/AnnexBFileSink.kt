// A stand-in for the app's muxer: it writes a take's samples to its file as an Annex B stream, not an MP4.
package evvirel.videodelay.example

import evvirel.videodelay.media.ClipSink
import evvirel.videodelay.media.ParameterSets
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer

/** Writes the SPS and PPS, then each sample's bytes in turn, to [file]; a cancelled take is deleted. */
class AnnexBFileSink(private val file: File) : ClipSink {
    private var out: OutputStream? = null

    override fun open(format: ParameterSets, rotationDegrees: Int) {
        out = file.outputStream().buffered().apply { write(format.annexB()) }
    }

    override fun write(frame: ByteBuffer, presentationMicros: Long, isSync: Boolean) {
        val bytes = ByteArray(frame.remaining())
        frame.get(bytes)
        out!!.write(bytes)
    }

    override fun finish() {
        out?.close()
    }

    override fun cancel() {
        out?.close()
        file.delete()
    }

    override fun describe(): String = "Annex B file sink on $file"
}
