package evvirel.videodelay.media

import evvirel.videodelay.domain.MediaFramingLimits
import java.nio.ByteBuffer

/**
 * Decrypted frame bytes assemble into a fixed pool of grains: one per frame
 * that can be incomplete at any instant. Each grain grows to its high water
 * mark and is then reused, so steady state allocates nothing, and a frame
 * past the limits' frame ceiling is never claimed.
 *
 * A grain is a whole number of [GRAIN] units, capped at the frame ceiling.
 *
 * Not thread-safe: callers serialize access under their own lock.
 */
internal class FragmentPool(limits: MediaFramingLimits = MediaFramingLimits.standard) {
    /** A lease per frame that can be incomplete at once. */
    private val count: Int = limits.framesInFlight.toInt()

    /** The largest frame one entry can claim. */
    private val maxFrameBytes: Long = limits.maxFrameBytes.toLong()

    /** Grown to the high water mark, then reused. */
    private val buffers = arrayOfNulls<ByteArray>(count)

    /**
     * One view per entry over its grown grain, made once when the grain
     * grows and reused for every frame after.
     */
    private val views = arrayOfNulls<ByteBuffer>(count)

    /** The claimed length of each entry. */
    private val lengths = IntArray(count)

    /** The lease, kept apart from the length. */
    private val claimed = BooleanArray(count)

    /** Grow events so far: flat once every grain has reached its high water mark. */
    var allocations: Long = 0
        private set

    /**
     * Claim [entry] for a frame of [byteCount] bytes, growing its grain past
     * the high water mark. **False** when [entry] is out of range, or
     * [byteCount] is not positive or past [maxFrameBytes].
     */
    fun claim(entry: Int, byteCount: Long): Boolean {
        // Checked before narrowing to Int, so a frame past the ceiling is refused rather than
        // truncated.
        if (entry !in 0 until count || byteCount <= 0 || byteCount > maxFrameBytes) return false
        val needed = byteCount.toInt()
        val current = buffers[entry]
        // A smaller frame reuses a larger grain as is; only a first or larger frame allocates.
        if (current == null || current.size < needed) {
            // Whole grains, capped at the frame ceiling.
            val grown = (((needed + GRAIN - 1) / GRAIN) * GRAIN).toLong()
                .coerceAtMost(maxFrameBytes).toInt()
            val array = ByteArray(maxOf(grown, needed))
            buffers[entry] = array
            // The grain's own view, made once per growth rather than per frame.
            views[entry] = ByteBuffer.wrap(array)
            allocations++
        }
        // Set on every claim, even over a reused grain; write and take are bounded by this length,
        // not the array size.
        lengths[entry] = needed
        claimed[entry] = true
        return true
    }

    /** Write [length] opened bytes at [offset]; false when the range lies
     *  outside the lease, or outside [bytes] from [from].
     */
    fun write(
        entry: Int,
        offset: Long,
        bytes: ByteArray,
        from: Int = 0,
        length: Int = bytes.size - from,
    ): Boolean {
        if (entry !in 0 until count || !claimed[entry]) return false
        if (offset < 0 || length < 0 || offset + length > lengths[entry]) return false
        if (from < 0 || from + length > bytes.size) return false
        // Non-null because a successful claim always leaves a grain at least as long as the
        // claimed length.
        val buffer = buffers[entry]!!
        bytes.copyInto(buffer, destinationOffset = offset.toInt(),
            startIndex = from, endIndex = from + length)
        return true
    }

    /**
     * Seal [entry]'s lease and hand out its view, limited to the frame and
     * rewound. Null when the entry is not claimed.
     */
    fun take(entry: Int): ByteBuffer? {
        if (entry !in 0 until count || !claimed[entry]) return null
        // Once sealed, writes and a second take fail until the entry is claimed again.
        claimed[entry] = false
        val view = views[entry]!!
        // Expose exactly the frame's bytes, from the start.
        view.limit(lengths[entry])
        view.position(0)
        return view
    }

    /** A framing reset: every lease back. */
    fun releaseAll() {
        // The grains stay allocated (steady state reuses them); only the
        // leases end, their views recycling the same arrays.
        claimed.fill(false)
        // Until the next claim, write, take and withBytes fail on every entry.
        lengths.fill(0)
    }

    /**
     * Run [body] over [entry]'s grain and claimed length WITHOUT sealing its
     * lease. Null when the entry is not claimed.
     */
    fun <T> withBytes(entry: Int, body: (ByteArray, Int) -> T): T? {
        if (entry !in 0 until count || !claimed[entry]) return null
        // The grain may be longer than the length; bytes past it belong to no current frame.
        return body(buffers[entry]!!, lengths[entry])
    }

    private companion object {
        /** The grain granularity: grains grow in whole multiples of this. */
        const val GRAIN = 64 * 1024
    }
}
