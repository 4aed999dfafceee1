package evvirel.videodelay.domain

/**
 * The order and bounds of the sample ring, without the bytes: the samples
 * whose sequences run from the oldest kept to the newest, their pts strictly
 * rising, within [budget]'s slot count and byte cap.
 *
 * Not thread-safe: the store calls it under its own lock.
 */
class SampleIndex(private val budget: RingBudget) {
    private val metas = arrayOfNulls<SampleMeta>(budget.capacity.toInt())
    private val mask = budget.capacity - 1

    /** The oldest sequence kept; equal to [upper] when empty. */
    private var lower = 0L

    /** The sequence the next sample gets. */
    private var upper = 0L

    private var bytes = 0L

    /** The newest sample's pts, or null when the ring is empty. */
    val newestPTS: Ticks?
        get() = if (upper > lower) stored(upper - 1).pts else null

    /**
     * Stores [meta] at the next sequence, evicting oldest first while the ring
     * is full or the bytes would pass the cap: with a cap of 100 bytes holding
     * 40 + 30 + 20, a sample of 30 evicts the 40 only.
     *
     * A sample larger than the cap, or not after the newest pts, is refused:
     * nothing is stored or evicted and [AppendResult.appended] is not [contains].
     */
    fun append(meta: SampleMeta): AppendResult {
        if (meta.byteCount > budget.maxBytes || (upper > lower && meta.pts <= stored(upper - 1).pts)) {
            return AppendResult(REFUSED, lower, lower)
        }
        val evictedLower = lower
        while (upper > lower && (upper - lower >= budget.capacity || bytes + meta.byteCount > budget.maxBytes)) {
            bytes -= stored(lower).byteCount
            metas[(lower and mask).toInt()] = null
            lower++
        }
        metas[(upper and mask).toInt()] = meta
        bytes += meta.byteCount
        upper++
        return AppendResult(Slot(upper - 1), evictedLower, lower)
    }

    fun contains(slot: Slot): Boolean = slot.value in lower until upper

    /** The meta at [slot], or null outside the window. */
    fun meta(slot: Slot): SampleMeta? = if (contains(slot)) stored(slot.value) else null

    /** The slot after [after] when that one is kept; null after the newest. */
    fun slot(after: Slot): Slot? = Slot(after.value + 1).takeIf { contains(it) }

    /**
     * The newest sync slot whose pts is at or before [at], else null. Pts
     * rise with the sequence, so the search halves to the last sample at or
     * before [at] and walks back to a keyframe from there.
     */
    fun syncSlot(at: Ticks): Slot? {
        var low = lower
        var high = upper - 1
        var found = lower - 1
        while (low <= high) {
            val middle = (low + high) ushr 1
            if (stored(middle).pts <= at) { found = middle; low = middle + 1 } else high = middle - 1
        }
        while (found >= lower) {
            if (stored(found).isSync) return Slot(found)
            found--
        }
        return null
    }

    /** The oldest sync slot kept, else null. */
    internal fun oldestSyncSlot(): Slot? {
        for (sequence in lower until upper) if (stored(sequence).isSync) return Slot(sequence)
        return null
    }

    /** Empties the window; returns the sequences it held, oldest first. Sequences carry on. */
    fun removeAll(): Iterable<Long> {
        val removed = lower until upper
        for (sequence in removed) metas[(sequence and mask).toInt()] = null
        lower = upper
        bytes = 0L
        return removed
    }

    private fun stored(sequence: Long): SampleMeta = metas[(sequence and mask).toInt()]!!

    private companion object {
        /** A slot no window ever holds: sequences start at 0. */
        val REFUSED = Slot(-1L)
    }
}
