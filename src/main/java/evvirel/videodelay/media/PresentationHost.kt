package evvirel.videodelay.media

/**
 * The decision core's clock and handler, injected so the presenter can be
 * driven against a fake host.
 */
interface PresentationHost {
    fun now(): Long

    /** Converts an instant to the clock the render effects are stamped on. */
    fun renderClock(at: Long): Long

    fun post(task: Runnable)

    fun wakeAt(at: Long, task: Runnable)

    fun cancel(task: Runnable)
}
