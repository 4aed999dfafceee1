/*
 * Drives ClipRecorder over a real SampleStore holding frames made by H264, a sink that records
 * each write, temporary files and a clock the test moves. The first test covers an empty store, a
 * take from a keyframe with its sound file, and a take that ends without a clip; the second covers
 * ending after a sweep once the clock has run ahead. The clock lambda reads the `now` var, so each
 * assignment moves the recorder's time.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipStart
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.ByteBuffer
import java.nio.file.Files
import kotlin.math.sin
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Job 5: a take written from the ring, with its sound beside it. */
class ClipRecorderTest {
    /**
     * Records each write's microseconds and sync flag, and whether the take was finished or
     * cancelled.
     */
    private class Sink : ClipSink {
        val written = mutableListOf<Pair<Long, Boolean>>()
        var finished = false
        var cancelled = false
        override fun open(format: ParameterSets, rotationDegrees: Int) {}
        override fun write(frame: ByteBuffer, presentationMicros: Long, isSync: Boolean) {
            // Moves the position to the limit, as a real writer that reads the frame through
            // would.
            frame.position(frame.limit())
            written += presentationMicros to isSync
        }
        override fun finish() { finished = true }
        override fun cancel() { cancelled = true }
        override fun describe() = "test sink"
    }

    /**
     * Every take gets a new temporary file in one temporary folder.
     */
    private val folder = Files.createTempDirectory("takes").toFile()
    private val files = object : ScratchFiles {
        override fun newTake(extension: String) = File.createTempFile("take", ".$extension", folder)
    }
    /**
     * 64 slots and 1 MiB.
     */
    private val store = SampleStore<ParameterSets>(RingBudget(64, 1L shl 20))
    private var now = Ticks(2 * S)
    private val sinks = mutableListOf<Sink>()

    /**
     * Each sink the recorder asks for is kept, so a test reads the newest one.
     */
    private fun recorder(sound: TakeSound? = null) =
        ClipRecorder(store, { now }, { -90 }, files = files, sinks = { Sink().also { sinks += it } }, sound = sound, interval = null)

    @Test
    fun `a take from the keyframe, with its sound, and a short one discarded`() = runBlocking {
        val empty = recorder()
        // Nothing is in the store yet, so starting a take fails.
        assertEquals(ClipFailure.nothingBuffered, assertFailsWith<ClipError> { empty.begin(ClipStart.now) }.failure)
        empty.release()

        val epoch = store.beginEpoch(ParameterSets(H264.sps, H264.pps))
        // Frames every 100 ms from 0.5 s; keyframes at 0.5 s and 1.5 s.
        for (n in 0..20L) {
            val frame = H264.annexB(if (n % 10 == 0L) H264.idr else H264.delta)
            // Frames at 0.5 s + n × 0.1 s, from 0.5 to 2.5 s.
            store.append(ByteBuffer.wrap(frame), SampleMeta(Ticks(S / 2 + n * S / 10), TickSpan(S / 10), n % 10 == 0L, frame.size, epoch))
        }
        val sound = SoundRing()
        // Four seconds of sound at 8000 Hz, each second stamped at its start.
        for (second in 0 until 4) sound.append(ShortArray(8000) { (sin(it * 0.3) * 9000).toInt().toShort() }, Ticks(second * S), 8000.0)

        val recorder = recorder(sound)
        // From 1 s the take opens at the keyframe at 0.5 s.
        recorder.begin(ClipStart.from(Ticks(S)))
        val clip = recorder.end(ClipEnd.now, TickSpan.seconds(0.5))!!
        recorder.release()

        // From the keyframe at 0.5 s through the frame at 2 s, in microseconds from zero.
        val sink = sinks.last()
        // The clock stands at 2 s, so the 16 frames from 0.5 to 2.0 s are written at 0 to 1.5 s
        // after the opening keyframe; the keyframe at 1.5 s lands at 1 000 000 µs.
        assertEquals((0..15L).map { it * 100_000 to (it % 10 == 0L) }, sink.written)
        assertTrue(sink.finished)
        // The last frame ends at 2.1 s, 1.6 s after the opening at 0.5 s.
        assertEquals(1.6, clip.duration, 1e-9)
        assertEquals(Ticks(S / 2), clip.openedAt)
        val file = FileUrls.file(clip.url)!!
        assertEquals(recorder.lastWritten!!.file.canonicalFile, file.canonicalFile)
        assertEquals(16, recorder.lastWritten!!.pts.size)
        // The sound runs from the first frame to half a second past the last.
        val (samples, rate) = SoundSidecar.read(file)!!
        assertEquals(8000.0, rate)
        // From 0.5 s to 2.1 s plus the 0.5 s tail is 2.1 s: 16 800 samples at 8000 Hz.
        assertEquals(2.1 * 8000, samples.size.toDouble(), 1.0)

        val short = recorder()
        // The clock moves on only 0.1 s before this take begins and ends.
        now = Ticks(S * 21 / 10)
        short.begin(ClipStart.now)
        assertNull(short.end(ClipEnd.now, TickSpan.seconds(1.0)))
        short.release()
        // No clip comes back, and the recorder cancels its sink.
        assertTrue(sinks.last().cancelled)
    }

    @Test
    fun `an end now after a sweep writes the backlog the clock ran past`() = runBlocking {
        val epoch = store.beginEpoch(ParameterSets(H264.sps, H264.pps))
        // Frames every 100 ms from 0 s, a keyframe each second.
        fun frames(range: LongRange) = range.forEach { n ->
            val frame = H264.annexB(if (n % 10 == 0L) H264.idr else H264.delta)
            store.append(ByteBuffer.wrap(frame), SampleMeta(Ticks(n * S / 10), TickSpan(S / 10), n % 10 == 0L, frame.size, epoch))
        }
        frames(0..10L)
        now = Ticks(S)
        val recorder = recorder()
        // With the clock at 1 s the take opens at the keyframe at 1 s, and sweepNow writes what is
        // there.
        recorder.begin(ClipStart.from(Ticks(S)))
        recorder.sweepNow()
        // The clock runs 1.9 s past the last written frame before the end.
        frames(11..30L)
        now = Ticks(3 * S)
        val clip = recorder.end(ClipEnd.now, TickSpan.zero)!!
        recorder.release()
        // Every frame from 1.0 to 3.0 s: 21 frames.
        assertEquals(21, sinks.last().written.size)
        // No truncation reason: nothing was skipped for drift.
        assertNull(clip.truncated)
    }

    private companion object {
        /**
         * One second in nanoseconds.
         */
        const val S = 1_000_000_000L
    }
}
