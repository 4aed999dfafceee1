package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.swiftRounded
import kotlin.math.ceil

/**
 * Keeps the latest span of microphone audio in one ring buffer, with a table
 * of the chunks it arrived in, so a take's sound can be cut out by time. A
 * hold keeps older audio, up to `longestHold`, until it is released.
 */
class SoundRing : TakeSound {
    private val lock = Any()

    private var rate = 0.0
    private var samples = ShortArray(0)
    private var written = 0L

    /**
     * One entry per chunk, oldest first from `head`: its start time, the
     * write index of its first sample and its sample count.
     */
    private var chunkStart = LongArray(0)
    private var chunkFirst = LongArray(0)
    private var chunkCount = IntArray(0)
    private var head = 0
    private var chunks = 0

    private var held: Ticks? = null

    /**
     * Set when `forget` is called during a hold, so the ring is cleared on
     * `release` instead.
     */
    private var forgetsOnRelease = false

    fun append(samples: ShortArray, start: Ticks, rate: Double) =
        append(samples, samples.size, start, rate)

    fun append(source: ShortArray, count: Int, start: Ticks, rate: Double) {
        // A zero or negative count is ignored, and so is a rate that is zero, negative or NaN.
        if (count <= 0 || !(rate > 0.0)) return
        synchronized(lock) {
            // The rate starts at zero, so the first append also comes here and sizes the ring.
            if (rate != this.rate) {
                this.rate = rate
                samples = ShortArray(baseline())
                // A new rate starts the ring over.
                chunkStart = LongArray(FIRST_CHUNKS)
                chunkFirst = LongArray(FIRST_CHUNKS)
                chunkCount = IntArray(FIRST_CHUNKS)
                head = 0
                chunks = 0
                written = 0
            }
            // Room is made before the table grows, since making room can drop chunks and free
            // table slots.
            makeRoom(count)
            if (chunks == chunkStart.size) growTable()
            // `written` counts every sample ever stored, and its remainder by the buffer size is
            // the write position. With a size of 10, at 8 and a count of 5, two samples go to 8
            // and 9 and three wrap to 0 through 2.
            val at = (written % samples.size).toInt()
            val first = minOf(count, samples.size - at)
            source.copyInto(samples, destinationOffset = at, startIndex = 0, endIndex = first)
            if (first < count) source.copyInto(samples, destinationOffset = 0, startIndex = first, endIndex = count)
            val slot = (head + chunks) % chunkStart.size
            chunkStart[slot] = start.value
            chunkFirst[slot] = written
            chunkCount[slot] = count
            chunks++
            written += count
            // Drop what has fallen out of the span.
            evict(endOf(slot))
        }
    }

    fun removeAll() = synchronized(lock) {
        // Only the table is emptied. The buffer, `written` and any pending forget are kept.
        head = 0
        chunks = 0
    }

    /**
     * Drops all audio now, or on `release` while a hold is in place.
     */
    fun forget() = synchronized(lock) {
        if (held == null) clear() else forgetsOnRelease = true
    }

    /**
     * A new hold replaces any earlier one.
     */
    override fun hold(from: Ticks) = synchronized(lock) { held = from }

    override fun release() = synchronized(lock) {
        held = null
        if (!forgetsOnRelease) {
            // Without the hold, eviction goes back to the plain span behind the newest chunk.
            if (chunks > 0) evict(endOf(slot(chunks - 1)))
            // A long hold may have grown the buffer; bring it back toward
            // the baseline.
            if (rate > 0.0 && samples.size > baseline()) {
                // The buffer never shrinks below what is kept, so no kept sample is overwritten.
                resize(maxOf(baseline().toLong(), kept() + 1).toInt())
            }
        } else clear()
    }

    override fun extract(from: Ticks, through: Ticks): TakeSound.Heard? = synchronized(lock) {
        if (!(rate > 0.0) || through <= from || chunks == 0) return null
        // The kept audio must reach back to `from`, within `slack`.
        if (Ticks(chunkStart[slot(0)]) > from + slack) return null
        val stop = minOf(through, endOf(slot(chunks - 1)))
        if (stop <= from) return null

        val count = indexOf(stop, from)
        val out = ShortArray(maxOf(0, count))
        // Chunks run oldest first, so where their times overlap the newer one wins. Output that no
        // chunk covers stays zero.
        for (n in 0 until chunks) {
            val slot = slot(n)
            val size = chunkCount[slot]
            val offset = indexOf(Ticks(chunkStart[slot]), from)
            if (offset >= count || offset + size <= 0) continue
            // A chunk that starts before `from` has a negative offset. With an offset of -3 and a
            // size of 10, three samples are skipped and seven go to out[0] on.
            val lower = maxOf(0, -offset)
            val upper = minOf(size, count - offset)
            if (lower >= upper) continue
            copyOut(chunkFirst[slot] + lower, out, offset + lower, upper - lower)
        }
        TakeSound.Heard(out, rate)
    }

    private fun slot(n: Int) = (head + n) % chunkStart.size

    /**
     * At 48000 Hz a chunk of 1024 samples ends about 21.3 ms after its start.
     */
    private fun endOf(slot: Int) =
        Ticks(chunkStart[slot]) + TickSpan.seconds(chunkCount[slot] / rate)

    /**
     * Sample offset of `instant` from `start`, rounded rather than truncated.
     */
    private fun indexOf(instant: Ticks, start: Ticks) =
        ((instant - start).seconds * rate).swiftRounded().toInt()

    private fun clear() {
        forgetsOnRelease = false
        head = 0
        chunks = 0
        // The table is already empty, so replacing a grown buffer loses nothing kept.
        if (rate > 0.0 && samples.size > baseline()) samples = ShortArray(baseline())
    }

    /** What the span asks for at the current rate, with headroom. */
    private fun baseline(): Int = capacityFor(span.seconds + HEADROOM_SECONDS)

    /** Samples still in the table, oldest chunk to the last write. */
    private fun kept() = if (chunks == 0) 0L else written - chunkFirst[slot(0)]

    /** Samples needed for `seconds` at the current rate, at least one. */
    private fun capacityFor(seconds: Double) = ceil(rate * seconds).toInt().coerceAtLeast(1)

    /** A held take adds its own length on top of the span. */
    private fun ceiling() = capacityFor(longestHold.seconds + span.seconds + HEADROOM_SECONDS)

    /** Copies `count` samples starting at `first`, ring to linear. */
    private fun copyOut(first: Long, out: ShortArray, at: Int, count: Int) {
        val from = (first % samples.size).toInt()
        val before = minOf(count, samples.size - from)
        samples.copyInto(out, destinationOffset = at, startIndex = from, endIndex = from + before)
        if (before < count) samples.copyInto(out, destinationOffset = at + before, startIndex = 0, endIndex = count - before)
    }

    /** Grows the buffer for `count` more samples up to the ceiling, then
     * evicts oldest chunks first until they fit. */
    private fun makeRoom(count: Int) {
        val needed = kept() + count
        if (needed <= samples.size) return
        val ceiling = ceiling()
        // The buffer doubles, or takes what is needed if that is more, but never passes the
        // ceiling. At 48000 Hz the ceiling is 48000 × 335 = 16,080,000 samples.
        if (samples.size < ceiling) resize(minOf(ceiling.toLong(), maxOf(needed, samples.size * 2L)).toInt())
        // At the ceiling the oldest chunks go, even when a hold still wants them.
        while (chunks > 0 && kept() + count > samples.size) {
            head = (head + 1) % chunkStart.size
            chunks--
        }
    }

    /**
     * Unwraps the kept samples of the old buffer into a new one of `size`.
     */
    private fun resize(size: Int) {
        val resized = ShortArray(size)
        // Samples keep their absolute index and land at that index modulo the new size, so
        // `chunkFirst` stays valid. Each run stops at a wrap in either buffer. `size` must be at
        // least `kept()`.
        var n = written - kept()
        while (n < written) {
            val run = minOf(written - n, minOf(size - n % size, samples.size - n % samples.size)).toInt()
            val from = (n % samples.size).toInt()
            val at = (n % size).toInt()
            samples.copyInto(resized, destinationOffset = at, startIndex = from, endIndex = from + run)
            n += run
        }
        samples = resized
    }

    private fun growTable() {
        // Doubling unwraps the table, so the oldest chunk moves to slot 0 and `head` resets.
        val size = chunkStart.size * 2
        val start = LongArray(size)
        val first = LongArray(size)
        val count = IntArray(size)
        for (n in 0 until chunks) {
            val slot = slot(n)
            start[n] = chunkStart[slot]
            first[n] = chunkFirst[slot]
            count[n] = chunkCount[slot]
        }
        chunkStart = start
        chunkFirst = first
        chunkCount = count
        head = 0
    }

    private fun evict(newest: Ticks) {
        var target = newest - span
        // A hold no older than `longestHold` keeps its audio too.
        val held = held
        // A hold older than `longestHold` behind the newest audio no longer counts.
        if (held != null && newest - held <= longestHold) target = minOf(target, held)
        // A chunk stays while any of it reaches `target`.
        while (chunks > 0 && endOf(slot(0)) < target) {
            head = (head + 1) % chunkStart.size
            chunks--
        }
    }

    companion object {
        val span = TickSpan.seconds(30.0)
        val longestHold = TickSpan.seconds(300.0)
        val slack = TickSpan.seconds(0.05)
        private const val HEADROOM_SECONDS = 5.0
        private const val FIRST_CHUNKS = 4096
    }
}
