package evvirel.videodelay.domain

/**
 * The bounds of the sample ring: [capacity] slots, a power of two, and at
 * most [maxBytes] of sample bytes.
 */
data class RingBudget(val capacity: Long, val maxBytes: Long) {
    companion object {
        /** 8192 slots and 64 MiB: at 30 fps the slots last about 4.5 minutes. */
        val standard = RingBudget(8192L, 64L * 1024 * 1024)
    }
}
