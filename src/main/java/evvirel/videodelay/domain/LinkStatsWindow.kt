package evvirel.videodelay.domain

/**
 * A remote camera link's counts per second, for the last [SECONDS] seconds.
 * Each figure sums the seconds from `second - 4` through `second`; older
 * seconds fall out as their buckets are reused.
 */
class LinkStatsWindow {
    private val seconds = LongArray(SECONDS) { Long.MIN_VALUE }
    private val wire = LongArray(SECONDS)
    private val refused = LongArray(SECONDS)
    private val lost = LongArray(SECONDS)
    private val lostDatagrams = LongArray(SECONDS)

    /**
     * Adds to [second]'s counts. A note for a second older than its bucket
     * already holds is dropped. [heldFrames] is accepted for the receive
     * path's bookkeeping and summed nowhere.
     */
    @Suppress("UNUSED_PARAMETER")
    fun note(
        second: Long,
        wireBytes: Long = 0,
        refusedDatagrams: Long = 0,
        lost: Long = 0,
        lostDatagrams: Long = 0,
        heldFrames: Long = 0,
    ) {
        val at = Math.floorMod(second, SECONDS.toLong()).toInt()
        if (seconds[at] > second) return
        if (seconds[at] < second) {
            seconds[at] = second
            wire[at] = 0
            refused[at] = 0
            this.lost[at] = 0
            this.lostDatagrams[at] = 0
        }
        wire[at] += wireBytes
        refused[at] += refusedDatagrams
        this.lost[at] += lost
        this.lostDatagrams[at] += lostDatagrams
    }

    /** Wire bits over the window, per second: 5,000 bytes in it give 8,000. */
    fun bitsPerSecond(second: Long): Long = sum(wire, second) * 8 / SECONDS

    fun lostFrames(second: Long): Long = sum(lost, second)

    fun lostDatagrams(second: Long): Long = sum(lostDatagrams, second)

    fun refusedDatagrams(second: Long): Long = sum(refused, second)

    private fun sum(counts: LongArray, second: Long): Long {
        var total = 0L
        for (at in 0 until SECONDS) {
            if (seconds[at] in second - (SECONDS - 1)..second) total += counts[at]
        }
        return total
    }

    private companion object {
        const val SECONDS = 5
    }
}
