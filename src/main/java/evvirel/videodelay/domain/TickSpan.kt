package evvirel.videodelay.domain

import kotlin.math.abs
import kotlin.math.sign
import kotlin.math.truncate

/** A length of time on the capture timebase, in nanoseconds; negative when it runs backwards. */
@JvmInline
value class TickSpan(val value: Long) : Comparable<TickSpan> {
    /** E.g. 1_500_000_000 ns is 1.5 s. */
    val seconds: Double get() = value / NANOS_PER_SECOND

    /** Whole divisions, truncated toward zero: 1_999 ns / 1_000 gives 1 (µs). */
    operator fun div(divisor: Long): Long = value / divisor

    override fun compareTo(other: TickSpan): Int = value.compareTo(other.value)

    companion object {
        private const val NANOS_PER_SECOND = 1_000_000_000.0

        val zero = TickSpan(0L)

        /** Rounded to the nearest nanosecond, halves away from zero: 2.5e-9 s gives 3 ns. */
        fun seconds(s: Double): TickSpan = TickSpan((s * NANOS_PER_SECOND).swiftRounded().toLong())
    }
}

/**
 * Rounds to the nearest whole number, halves away from zero: 2.5 gives 3 and
 * -2.5 gives -3, where Kotlin's `round` gives 2 and -2.
 */
fun Double.swiftRounded(): Double {
    // The fraction is exact in floating point, so 0.49999999999999994 stays below one half.
    val whole = truncate(this)
    return if (abs(this - whole) >= 0.5) whole + sign(this) else whole
}
