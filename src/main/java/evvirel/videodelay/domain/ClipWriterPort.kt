package evvirel.videodelay.domain

/** Where a take starts. */
sealed interface ClipStart {
    /** At the clock's present. */
    data object now : ClipStart

    /** At [at], or the keyframe before it. */
    data class from(val at: Ticks) : ClipStart
}

/** Where a take ends. */
sealed interface ClipEnd {
    /** With every sample that is due now. */
    data object now : ClipEnd

    /** With the last sample at or before [at]. */
    data class at(val at: Ticks) : ClipEnd
}

/**
 * A finished take: its file's [url], its [duration] in seconds, why it is
 * short if it is, and where the asked-for start falls from its first frame.
 */
data class ClipRef(
    val url: String,
    val duration: Double,
    val truncated: TruncationReason?,
    val openedAt: Ticks?,
)

/** Writes takes: one at a time, from [begin] to [end]. */
interface ClipWriterPort {
    fun begin(start: ClipStart)

    /** Finishes the take; null when it is shorter than [discardingShorterThan] and was dropped. */
    suspend fun end(at: ClipEnd, discardingShorterThan: TickSpan): ClipRef?
}
