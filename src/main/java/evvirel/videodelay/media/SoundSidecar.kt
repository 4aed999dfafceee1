/*
 * Stores a take's 16-bit mono audio as a CAF file in the movie's directory, named after the movie.
 * Callers go through `file` to find the path and use `write`, `read`, `move`, `copy` and `remove`
 * to keep it in step with the movie. `write` and `read` convert between samples and bytes with
 * `Caf.encode` and `Caf.decode`. I/O and decode failures are swallowed, so a missing or unreadable
 * sidecar simply means a take with no sound.
 */
package evvirel.videodelay.media

import java.io.ByteArrayOutputStream
import java.io.DataOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/** Keeps a take's sound in a CAF file beside its movie, named after it. */
object SoundSidecar {
    const val fileExtension = "caf"

    /**
     * For example, `clips/a.mp4` maps to `clips/a.caf`.
     */
    fun file(movie: File): File =
        File(movie.parentFile, "${movie.nameWithoutExtension}.$fileExtension")

    fun write(samples: ShortArray, rate: Double, movie: File) {
        // The NaN-safe check rejects NaN as well as zero or negative rates. Returning here leaves
        // any existing sidecar in place.
        if (samples.isEmpty() || !(rate > 0.0)) return
        val target = file(movie)
        try {
            // Deleting first means a failure while encoding or writing leaves no sidecar at all,
            // rather than the old one.
            target.delete()
            target.writeBytes(Caf.encode(samples, rate))
        } catch (_: Exception) {
            // A failed write leaves no partial file.
            target.delete()
        }
    }

    fun read(movie: File): Pair<ShortArray, Double>? {
        val source = file(movie)
        if (!source.isFile) return null
        // A malformed or non-PCM file reads the same as a missing one.
        return try { Caf.decode(source.readBytes()) } catch (_: Exception) { null }
    }

    /** Moves the sound along with its movie. */
    fun move(from: File, to: File) {
        val source = file(from)
        if (!source.exists()) return
        val destination = file(to)
        // Rename where the store allows it; otherwise copy and delete.
        if (!source.renameTo(destination)) {
            // If the copy throws, the source is not deleted, so the sound stays with the old
            // movie.
            try { source.copyTo(destination, overwrite = true); source.delete() } catch (_: Exception) {}
        }
    }

    /** Copies the sound along with its movie. */
    fun copy(from: File, to: File) {
        val source = file(from)
        if (!source.exists()) return
        try { source.copyTo(file(to), overwrite = true) } catch (_: Exception) {}
    }

    fun remove(movie: File) {
        file(movie).delete()
    }

    /**
     * A minimal CAF writer and reader for sixteen-bit mono PCM.
     */
    object Caf {
        private const val FLAG_FLOAT = 1
        private const val FLAG_LITTLE_ENDIAN = 2

        fun encode(samples: ShortArray, rate: Double): ByteArray {
            val buffer = ByteArrayOutputStream(64 + samples.size * 2)
            val out = DataOutputStream(buffer)
            // The header is big-endian; the samples are little-endian, as
            // the desc flags say.
            out.writeBytes("caff")
            out.writeShort(1); out.writeShort(0)                   // version, flags
            // The size of 32 covers the 8-byte rate, the 4-byte format and the five 4-byte fields
            // that follow.
            out.writeBytes("desc"); out.writeLong(32)
            out.writeDouble(rate)
            out.writeBytes("lpcm")
            out.writeInt(FLAG_LITTLE_ENDIAN)
            out.writeInt(2)                                        // bytes per packet
            out.writeInt(1)                                        // frames per packet
            out.writeInt(1)                                        // channels
            out.writeInt(16)                                       // bits
            // The size counts the 4-byte edit count written next plus two bytes per sample. For
            // 1000 samples it is 2004, and the whole file is 2068 bytes.
            out.writeBytes("data"); out.writeLong(4L + samples.size * 2L)
            out.writeInt(0)
            val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
            for (sample in samples) pcm.putShort(sample)
            out.write(pcm.array())
            out.flush()
            return buffer.toByteArray()
        }

        fun decode(file: ByteArray): Pair<ShortArray, Double> {
            // CAF headers are big-endian.
            val buffer = ByteBuffer.wrap(file).order(ByteOrder.BIG_ENDIAN)
            require(file.size >= 8 && String(file, 0, 4, Charsets.US_ASCII) == "caff") { "not a CAF file" }
            // Skips the 4-byte file type and the version and flags.
            buffer.position(8)
            var rate: Double? = null
            var littleEndian = false
            var data: Pair<Int, Int>? = null
            // Each chunk header is a 4-byte type and an 8-byte size, so fewer than 12 remaining
            // bytes ends the walk and any tail is ignored.
            while (buffer.remaining() >= 12) {
                val type = String(file, buffer.position(), 4, Charsets.US_ASCII)
                buffer.position(buffer.position() + 4)
                val size = buffer.getLong()
                val start = buffer.position()
                // A negative size is taken to run to the end of the file.
                val length = if (size < 0) file.size - start else size.toInt()
                require(length >= 0 && start + length <= file.size) { "a chunk runs past the end" }
                when (type) {
                    "desc" -> {
                        rate = buffer.getDouble()
                        val format = String(file, buffer.position(), 4, Charsets.US_ASCII)
                        buffer.position(buffer.position() + 4)
                        val flags = buffer.getInt()
                        val bytesPerPacket = buffer.getInt(); val framesPerPacket = buffer.getInt()
                        val channels = buffer.getInt(); val bits = buffer.getInt()
                        require(format == "lpcm" && flags and FLAG_FLOAT == 0
                            && bits == 16 && channels == 1 && bytesPerPacket == 2 && framesPerPacket == 1
                        ) { "not sixteen-bit mono PCM" }
                        littleEndian = (flags and FLAG_LITTLE_ENDIAN) != 0
                    }
                    "data" -> data = (start + 4) to (length - 4)
                }
                // Jumping to the chunk's end skips unknown chunks and any `desc` bytes beyond
                // those read.
                buffer.position(start + length)
            }
            // Chunks may come in any order, but both `data` and `desc` must have been seen.
            val (offset, count) = data ?: throw IllegalArgumentException("no data chunk")
            val sampleRate = rate ?: throw IllegalArgumentException("no desc chunk")
            val pcm = ByteBuffer.wrap(file, offset, count)
                .order(if (littleEndian) ByteOrder.LITTLE_ENDIAN else ByteOrder.BIG_ENDIAN)
            // An odd trailing byte is dropped by `count / 2`. Without the little-endian flag,
            // samples are read big-endian.
            val samples = ShortArray(count / 2) { pcm.getShort() }
            return samples to sampleRate
        }
    }
}
