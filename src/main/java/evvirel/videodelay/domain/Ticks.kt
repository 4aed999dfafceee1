package evvirel.videodelay.domain

/**
 * An instant on the capture timebase, in nanoseconds.
 *
 * Instants subtract to a [TickSpan], and a span moves an instant: 2 s minus
 * 0.5 s is 1.5 s, and 2 s minus 1.5 s is a span of 0.5 s.
 */
@JvmInline
value class Ticks(val value: Long) : Comparable<Ticks> {
    /** The same number as [value], named for callers that bucket by time. */
    val nanoseconds: Long get() = value

    operator fun plus(span: TickSpan): Ticks = Ticks(value + span.value)

    operator fun minus(span: TickSpan): Ticks = Ticks(value - span.value)

    operator fun minus(other: Ticks): TickSpan = TickSpan(value - other.value)

    override fun compareTo(other: Ticks): Int = value.compareTo(other.value)

    companion object {
        val zero = Ticks(0L)
    }
}
