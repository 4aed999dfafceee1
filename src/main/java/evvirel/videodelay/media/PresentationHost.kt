package evvirel.videodelay.media

import evvirel.videodelay.domain.Ticks

/**
 * The decision core's clock and handler, injected so the presenter can be
 * driven against a fake host.
 */
interface PresentationHost {
    fun now(): Ticks

    /** Converts an instant to the clock the render effects are stamped on. */
    fun renderClock(at: Ticks): Long

    fun post(task: Runnable)

    fun wakeAt(at: Ticks, task: Runnable)

    fun cancel(task: Runnable)
}
