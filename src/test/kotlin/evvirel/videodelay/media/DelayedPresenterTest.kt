package evvirel.videodelay.media

import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 4: the picture shown late, on a host whose clock the test moves. */
class DelayedPresenterTest {
    private class Host : PresentationHost {
        var now = 0L
        val posted = ArrayDeque<Runnable>()
        val wakes = LinkedHashMap<Runnable, Long>()
        override fun now() = Ticks(now)
        override fun renderClock(at: Ticks) = at.value
        override fun post(task: Runnable) { posted += task }
        override fun wakeAt(at: Ticks, task: Runnable) { wakes[task] = at.value }
        override fun cancel(task: Runnable) { wakes.remove(task) }

        /** Moves the clock to [ms] and runs what is posted or due. */
        fun at(ms: Long) {
            now = ms * MS
            while (true) {
                val task = posted.removeFirstOrNull() ?: wakes.entries.firstOrNull { it.value <= now }?.also { wakes.remove(it.key) }?.key ?: return
                task.run()
            }
        }
    }

    private class Decoder : PresentationDecoder<String> {
        val configured = mutableListOf<String>()
        val queued = mutableListOf<Long>()
        val rendered = mutableListOf<Pair<Int, Long>>()
        var flushes = 0
        override fun configure(format: String) = configured.add(format)
        override fun accepts(format: String) = false
        override fun flush() { flushes++ }
        override fun resume() {}
        override fun input(index: Int): ByteBuffer = ByteBuffer.allocate(64)
        override fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean) { queued += presentationTimeUs }
        override fun render(index: Int, renderClockNanos: Long) { rendered += index to renderClockNanos }
        override fun discard(index: Int) {}
        override fun release() {}
    }

    @Test
    fun `frames render at their pts plus the delay, and a new epoch reconfigures`() {
        val store = SampleStore<String>(RingBudget(64, 1L shl 20))
        val host = Host()
        val decoder = Decoder()
        val presenter = DelayedPresenter(store, decoder, host, TickSpan(500 * MS))
        val first = store.beginEpoch("first")
        // A frame every 100 ms up to 1 s, keyframes at 0 and 500 ms.
        for (n in 0..10L) store.append(ByteBuffer.allocate(8), SampleMeta(Ticks(n * 100 * MS), TickSpan(100 * MS), n % 5 == 0L, 8, first))

        host.at(1000)
        presenter.startIfNeeded()
        host.at(1000)
        assertEquals(listOf("first"), decoder.configured)
        assertEquals(Ticks(500 * MS), presenter.presentationTicks())

        // With a lead of 250 ms, 500 to 700 ms are due for the decoder.
        for (index in 0 until 8) presenter.inputAvailable(index)
        assertEquals(listOf(500_000L, 600_000L, 700_000L), decoder.queued)
        decoder.queued.forEachIndexed { index, us -> presenter.outputAvailable(index, us) }
        assertEquals(listOf(0 to 1000 * MS), decoder.rendered)
        host.at(1050)
        assertEquals(1, decoder.rendered.size)
        host.at(1100)
        assertEquals(listOf(0 to 1000 * MS, 1 to 1100 * MS), decoder.rendered)

        // A sample of a new format: the decoder is rebuilt for it once it is due.
        val second = store.beginEpoch("second")
        store.append(ByteBuffer.allocate(8), SampleMeta(Ticks(1100 * MS), TickSpan(100 * MS), true, 8, second))
        host.at(1700)
        assertEquals(listOf("first", "second"), decoder.configured)

        // A shorter delay seeks again: the presentation jumps ahead.
        presenter.setDelay(TickSpan(200 * MS))
        assertEquals(Ticks(900 * MS), presenter.presentationTicks())
        presenter.stop()
    }

    private companion object {
        const val MS = 1_000_000L
    }
}
