/*
 * Drives SampleStore as a delay line. One format epoch is begun, and ten 1 MiB samples are
 * appended under a 3 MiB cap. The newest retained samples are then read back by stepping from slot
 * to slot until step.next is null. It checks that an evicted slot reads as -1, that bytes survive
 * the arena's wrap, and that the counters show the ten appends. It also checks that removeAll and
 * reset drop the samples and the epoch's format.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.Slot
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

/** Job 3: the delay line. */
class SampleStoreTest {
    @Test
    fun `samples read back in order across the arena's wrap, oldest evicted`() {
        val mib = 1024 * 1024
        // A 3 MiB cap: the arena is 3 + 0.75 + 4 MiB, so the eighth MiB wraps.
        val store = SampleStore<String>(RingBudget(16, 3L * mib))
        val epoch = store.beginEpoch("format")
        assertEquals("format", store.format(epoch))
        // Each byte mixes its index with the frame number, so a frame read from the wrong slot or
        // offset would not match.
        val frames = List(10) { n -> ByteArray(mib) { (it * 7 + n).toByte() } }
        frames.forEachIndexed { n, frame ->
            val meta = SampleMeta(Ticks(n * 33_000_000L), TickSpan(33_000_000), n % 5 == 0, frame.size, epoch)
            assertTrue(store.append(ByteBuffer.wrap(frame), meta))
        }
        // Slot 6 has been evicted by the cap, so read returns -1 instead of a length.
        assertEquals(-1, store.read(Slot(6), ByteBuffer.allocate(mib)))

        val step = SampleStore.Step()
        // Slot 7 is the oldest sample still held. Each step fills the buffer and sets step.next to
        // the following slot, or to null after slot 9.
        var slot: Slot? = Slot(7)
        val read = mutableListOf<ByteArray>()
        while (slot != null) {
            val into = ByteBuffer.allocate(mib)
            assertTrue(store.step(slot, into, step))
            read += into.array()
            slot = step.next
        }
        assertEquals(listOf(7, 8, 9).map { frames[it].toList() }, read.map { it.toList() })
        assertEquals(SampleStore.Counters(10, 0, 0, 0), store.counters())

        store.removeAll()
        // After removeAll, a slot that held data can no longer be stepped.
        assertFalse(store.step(Slot(9), ByteBuffer.allocate(mib), step))
        store.reset(RingBudget(4, 1000))
        assertEquals(null, store.format(epoch))
        // About 78.7 MiB of a 256 MiB heap.
        assertEquals(82_543_902L, ringCeilingForHeap(256L * mib))
    }
}
