/*
 * Tests the sound path in three parts. SoundRing keeps timestamped sample chunks and extracts
 * spans by time, and hold pins older audio while newer audio keeps arriving. SoundSidecar writes
 * samples beside a movie as a .caf file and keeps that file with the movie when it is moved,
 * copied or removed. SoundEnvelopeReader reads the file back and filters it to the arrow band, so
 * a whine stands out against a hum. All the tests write into one temporary folder made per
 * instance.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.ArrowSound
import evvirel.videodelay.domain.Ticks
import java.io.File
import java.nio.file.Files
import kotlin.math.PI
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Jobs 6 to 8: the microphone's ring, the sidecar beside a take, and the arrow's whine. */
class SoundTest {
    private val folder = Files.createTempDirectory("sound").toFile()

    /**
     * Converts seconds into nanosecond ticks: 2.5 becomes 2_500_000_000.
     */
    private fun seconds(s: Double) = Ticks((s * 1e9).toLong())

    /**
     * Makes a sine at amplitude 12000, inside the 16-bit range. hz is given the sample index, so
     * the pitch may vary along the tone.
     */
    private fun tone(rate: Double, count: Int, hz: (Int) -> Double) =
        ShortArray(count) { (sin(2 * PI * hz(it) * it / rate) * 12_000).toInt().toShort() }

    @Test
    fun `the ring extracts a span and a hold keeps audio past 30 s`() {
        val ring = SoundRing()
        // One-second chunks at 1 kHz, each sample the chunk's second.
        val second = { n: Int -> ring.append(ShortArray(1000) { n.toShort() }, seconds(n.toDouble()), 1000.0) }
        for (n in 0 until 10) second(n)
        // At 1 kHz, 2.5 s to 4.0 s covers the last 500 samples of chunk 2 and all 1000 of chunk 3,
        // so 1500 samples.
        val heard = ring.extract(seconds(2.5), seconds(4.0))!!
        assertEquals(1000.0, heard.rate)
        assertContentEquals(ShortArray(500) { 2 } + ShortArray(1000) { 3 }, heard.samples)

        // Holding from 2 s keeps that audio while thirty more seconds arrive.
        ring.hold(seconds(2.0))
        for (n in 10 until 40) second(n)
        assertEquals(2, ring.extract(seconds(2.0), seconds(2.5))!!.samples.first().toInt())
        ring.release()
        second(40)
        // Once the hold is released, one more chunk is enough for the 2 s audio to be gone, so
        // extract returns null.
        assertNull(ring.extract(seconds(2.0), seconds(2.5)))
        // The span's end is exclusive: 39 s to 40 s ends on chunk 39's last sample, because chunk
        // 40 starts at 40 s.
        assertEquals(39, ring.extract(seconds(39.0), seconds(40.0))!!.samples.last().toInt())
    }

    @Test
    fun `the sidecar round-trips and follows its movie`() {
        val movie = File(folder, "take.mp4")
        val samples = tone(8000.0, 800) { 440.0 }
        SoundSidecar.write(samples, 8000.0, movie)
        // The sidecar takes the movie's name with a .caf extension.
        assertEquals(File(folder, "take.caf"), SoundSidecar.file(movie))
        val (read, rate) = SoundSidecar.read(movie)!!
        assertContentEquals(samples, read)
        assertEquals(8000.0, rate)

        val moved = File(folder, "moved.mp4")
        SoundSidecar.move(movie, moved)
        // move takes the sidecar along, so the old movie name has none.
        assertNull(SoundSidecar.read(movie))
        val copied = File(folder, "copied.mp4")
        SoundSidecar.copy(moved, copied)
        assertContentEquals(samples, SoundSidecar.read(moved)!!.first)
        assertContentEquals(samples, SoundSidecar.read(copied)!!.first)
        SoundSidecar.remove(copied)
        assertFalse(SoundSidecar.file(copied).exists())
    }

    @Test
    fun `the whine's envelope peaks in the burst`() {
        val rate = 16_000.0
        // 3 s of a 500 Hz hum, with a 4 kHz whine from 1.5 s to 1.7 s on top.
        val hum = tone(rate, 48_000) { 500.0 }
        val whine = tone(rate, 48_000) { 4000.0 }
        // At 16 kHz, samples 24000 to 27199 are 1.5 s to 1.7 s. Each tone is halved so that their
        // sum stays within a short.
        val mixed = ShortArray(hum.size) { (hum[it] / 2 + if (it in 24_000 until 27_200) whine[it] / 2 else 0).toShort() }
        val movie = File(folder, "arrow.mp4")
        SoundSidecar.write(mixed, rate, movie)

        val (samples, read) = assertNotNull(SoundEnvelopeReader.readFile(SoundSidecar.file(movie)))
        assertTrue(SoundEnvelopeReader.measurable(samples, read))
        val envelope = SoundEnvelopeReader.envelope(samples, read)
        val peak = envelope.values.indices.maxBy { envelope.values[it] }
        assertTrue(peak in 24_000 until 27_200, "peak at $peak")
        // The hum outside the band is gone: 1 s in, the envelope is near silence.
        assertTrue(envelope.values[16_000] < envelope.values[peak] / 20)
        // The band's gain at 500 Hz, the hum's pitch, is expected to be zero.
        assertEquals(0.0, SoundEnvelopeReader.gain(500.0, ArrowSound.band.low, ArrowSound.band.high))
    }
}
