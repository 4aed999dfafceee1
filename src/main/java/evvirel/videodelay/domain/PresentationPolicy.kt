package evvirel.videodelay.domain

/** Whether a sample that is fed to the decoder is to be shown. */
class FeedStep(val display: Boolean)

/** Where a presentation (re)starts. */
sealed interface SeekPlan {
    /** Nothing to start from yet. */
    data object notReady : SeekPlan

    /**
     * Feed from [from], hide what comes before [hideUntil], and put
     * [timebaseAt] at the host's now.
     */
    data class start(val from: Slot, val hideUntil: Ticks, val timebaseAt: Ticks) : SeekPlan
}

/** The presenter's decisions over a [SampleIndex]: what to feed, and where to start. */
object PresentationPolicy {
    /** The most a sample is fed ahead of its moment. */
    private val longestLead = TickSpan(250_000_000L)

    // Called for every fed sample, so the two answers are shared.
    private val shown = FeedStep(display = true)
    private val hidden = FeedStep(display = false)

    /**
     * The step for [slot] at [now], or null when it has no meta or is not due:
     * its pts is later than `now + lead`. A due sample is shown from
     * [hideUntil] on.
     */
    fun feed(index: SampleIndex, slot: Slot, hideUntil: Ticks, now: Ticks, lead: TickSpan): FeedStep? {
        val meta = index.meta(slot) ?: return null
        if (meta.pts > now + lead) return null
        return if (meta.pts >= hideUntil) shown else hidden
    }

    /**
     * Starts at the newest keyframe at or before [target], else at the oldest
     * keyframe kept. With [notBefore] set, the newest sample must be after it
     * and the target moves up to 1 ns past it, so a restart after a hold shows
     * nothing that was already shown.
     */
    fun seek(index: SampleIndex, target: Ticks, notBefore: Ticks?): SeekPlan {
        val newest = index.newestPTS ?: return SeekPlan.notReady
        var at = target
        if (notBefore != null) {
            if (newest <= notBefore) return SeekPlan.notReady
            at = maxOf(target, notBefore + TickSpan(1L))
        }
        val from = index.syncSlot(at) ?: index.oldestSyncSlot() ?: return SeekPlan.notReady
        return SeekPlan.start(from, hideUntil = at, timebaseAt = at)
    }

    /**
     * How far ahead of its moment a sample is fed: half the delay, at most
     * 250 ms and never negative, so the cursor stays behind the newest sample.
     * A 2 s delay gives 250 ms, a 300 ms delay 150 ms.
     */
    fun lead(delay: TickSpan): TickSpan = TickSpan((delay.value / 2).coerceIn(0L, longestLead.value))
}
