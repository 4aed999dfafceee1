package evvirel.videodelay.domain

/** When playback or a take has fallen too far behind the clock, and where it picks up. */
object DropPolicy {
    /** How far the clock may run past a sample before it counts as behind. */
    val tolerance = TickSpan(500_000_000L)

    /** Whether [now] is more than [tolerance] past [lastPTS]. */
    fun hasDrifted(lastPTS: Ticks, now: Ticks): Boolean = now - lastPTS > tolerance

    /**
     * Where to jump when the sample at [pts] is more than [tolerance] behind
     * [now]: the newest keyframe at or before now, if it is later than [pts].
     * Null when there is no need or nowhere better.
     */
    fun recovery(index: SampleIndex, pts: Ticks, now: Ticks): Slot? {
        if (!hasDrifted(pts, now)) return null
        val slot = index.syncSlot(now) ?: return null
        val at = index.meta(slot) ?: return null
        return if (at.pts > pts) slot else null
    }
}
