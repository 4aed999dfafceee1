package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 * Converts between frame ticks and the muxer's microsecond timeline,
 * measured from a first frame.
 */
internal object MuxerTiming {
    /** A frame's time in microseconds since [first], clamped to zero. */
    fun micros(pts: Ticks, first: Ticks): Long =
        maxOf(0L, (pts - first) / 1_000)

    /** The inverse: a sample time in microseconds back on the tick axis. */
    fun ticks(micros: Long, first: Ticks): Ticks =
        first + TickSpan(micros * 1_000)
}
