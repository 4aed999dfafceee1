package evvirel.videodelay.domain

/**
 * What the ring knows of one encoded sample: when it is, how long it lasts,
 * whether decoding can start at it, its size and the format epoch it belongs to.
 */
data class SampleMeta(
    val pts: Ticks,
    val duration: TickSpan,
    val isSync: Boolean,
    val byteCount: Int,
    val formatEpoch: UInt,
)

/**
 * What one [SampleIndex.append] did: the slot it stored, and the sequences it
 * evicted, `evictedLower until evictedUpper`, oldest first (empty when none).
 */
data class AppendResult(val appended: Slot, val evictedLower: Long, val evictedUpper: Long)
