// A stand-in for the app's clock and handler: one scheduled thread on System.nanoTime.
package evvirel.videodelay.example

import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.media.PresentationHost
import java.util.concurrent.Callable
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

/**
 * The presenter's host on one scheduled thread: instants are `System.nanoTime`,
 * and the render clock is the same clock. Every presenter call runs on this
 * thread, so [wakeAt] and [cancel] need no lock.
 */
class ScheduledHost : PresentationHost {
    private val executor = Executors.newSingleThreadScheduledExecutor { task ->
        Thread(task, "example.host").apply { isDaemon = true }
    }
    private val wakes = HashMap<Runnable, ScheduledFuture<*>>()

    override fun now(): Ticks = Ticks(System.nanoTime())

    override fun renderClock(at: Ticks): Long = at.value

    override fun post(task: Runnable) = executor.execute(task)

    /** A new wake for [task] replaces its earlier one. */
    override fun wakeAt(at: Ticks, task: Runnable) {
        cancel(task)
        wakes[task] = executor.schedule(task, at.value - System.nanoTime(), TimeUnit.NANOSECONDS)
    }

    override fun cancel(task: Runnable) {
        wakes.remove(task)?.cancel(false)
    }

    /** Runs [body] on the host's thread and waits for it. */
    fun <T> call(body: () -> T): T = executor.submit(Callable(body)).get()

    fun shutdown() {
        executor.shutdownNow()
    }
}
