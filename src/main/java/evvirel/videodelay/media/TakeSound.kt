package evvirel.videodelay.media

import evvirel.videodelay.domain.Ticks

/**
 * The audio a take can hold and extract.
 */
interface TakeSound {
    /**
     * The samples are played at `rate` per second.
     */
    class Heard(val samples: ShortArray, val rate: Double)

    /** The samples from `from` through `through`, or null when the kept audio
     * does not reach back to `from`. */
    fun extract(from: Ticks, through: Ticks): Heard?

    /** Keeps audio from `from` on past the span until `release`. */
    fun hold(from: Ticks)

    /**
     * Ends the hold, after which older audio may be dropped.
     */
    fun release()
}
