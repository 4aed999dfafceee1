package evvirel.videodelay.domain

/** Why a take holds less than was asked for. */
enum class TruncationReason {
    formatChangedMidWindow,

    /** A presentation-follow take fell behind the clock and jumped ahead, skipping samples. */
    skippedForDrift,
}

/** Where a take starts in the ring, and which of its samples it writes. */
object RecordWindow {
    /** A take starts at [first], in the format of [formatEpoch]. */
    class Plan(val first: Slot, val formatEpoch: UInt, val truncated: TruncationReason?)

    /**
     * The newest keyframe at or before the earlier of [target] and [now], or
     * null when there is none. When the samples after it up to [now] change
     * format, one file cannot hold them: the take starts instead at the first
     * keyframe of the newest format, and is marked truncated. E.g. keyframes
     * of epoch 1 at 0 s and 2 s and of epoch 2 at 3 s, target 1 s, now 4 s:
     * the take starts at 3 s.
     */
    fun start(index: SampleIndex, target: Ticks, now: Ticks): Plan? {
        val first = index.syncSlot(minOf(target, now)) ?: return null
        val epoch = index.meta(first)?.formatEpoch ?: return null
        // One walk up to now: the newest epoch seen, and its first keyframe.
        var newestEpoch = epoch
        var newestStart: Slot? = first
        var slot = index.slot(first)
        while (slot != null) {
            val meta = index.meta(slot) ?: break
            if (meta.pts > now) break
            if (meta.formatEpoch != newestEpoch) { newestEpoch = meta.formatEpoch; newestStart = null }
            if (newestStart == null && meta.isSync) newestStart = slot
            slot = index.slot(slot)
        }
        if (newestEpoch == epoch) return Plan(first, epoch, null)
        return newestStart?.let { Plan(it, newestEpoch, TruncationReason.formatChangedMidWindow) }
    }

    /**
     * Whether a sample at [pts] goes into the take: at or after [first] when
     * set, and after [lastAppended] when set, since the collect loop reads its
     * last slot again.
     */
    fun accepts(pts: Ticks, first: Ticks?, lastAppended: Ticks?): Boolean =
        (first == null || pts >= first) && (lastAppended == null || pts > lastAppended)
}
