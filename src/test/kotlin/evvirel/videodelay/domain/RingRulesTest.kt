/*
 * Checks SampleIndex and the policies built on it: appending, refusing and evicting; stepping
 * between slots and finding keyframes; emptying; PresentationPolicy's seek, feed and lead;
 * DropPolicy's drift and recovery; RecordWindow's start and accepts; and swiftRounded. The helpers
 * make 10-byte samples 100 ms apart in a 16-slot, 1000-byte ring, so no helper-built index evicts.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertSame
import kotlin.test.assertTrue

/** The sample ring's index and the policies over it. */
class RingRulesTest {
    /**
     * Milliseconds in the nanosecond timebase.
     */
    private fun ms(value: Long) = Ticks(value * 1_000_000)

    private fun meta(at: Long, sync: Boolean = false, bytes: Int = 10, epoch: UInt = 1u) =
        SampleMeta(ms(at), TickSpan(100_000_000), sync, bytes, epoch)

    /** Samples at 0, 100, ... ms; the given indices are keyframes. */
    private fun index(count: Int, vararg sync: Int, epochs: (Int) -> UInt = { 1u }): SampleIndex =
        SampleIndex(RingBudget(16, 1000)).apply {
            for (n in 0 until count) append(meta(n * 100L, n in sync, epoch = epochs(n)))
        }

    @Test
    fun `append stores in order, refuses, and evicts oldest first`() {
        val index = SampleIndex(RingBudget(4, 100))
        // An empty ring evicts nothing: the evicted range is 0 until 0.
        assertEquals(AppendResult(Slot(0), 0, 0), index.append(meta(0, sync = true, bytes = 40)))
        index.append(meta(100, bytes = 30))
        index.append(meta(200, bytes = 20))

        // Not after the newest pts, or larger than the cap: nothing stored, nothing evicted.
        for (refused in listOf(meta(200), meta(300, bytes = 101))) {
            val result = index.append(refused)
            assertFalse(index.contains(result.appended))
            assertEquals(result.evictedLower, result.evictedUpper)
        }
        // The refusals left the newest pts at 200 ms.
        assertEquals(ms(200), index.newestPTS)

        // 90 + 30 passes 100 bytes: the 40 goes.
        assertEquals(AppendResult(Slot(3), 0, 1), index.append(meta(300, bytes = 30)))
        // At capacity 4 with room for the bytes: one slot goes.
        index.append(meta(400, bytes = 1))
        // Slots 1 to 4 fill all four places while the bytes stay under 100, so the count alone
        // evicts sequence 1.
        assertEquals(AppendResult(Slot(5), 1, 2), index.append(meta(500, bytes = 1)))
        assertNull(index.meta(Slot(1)))
        assertEquals(ms(200), index.meta(Slot(2))?.pts)
    }

    @Test
    fun `slot steps within the window and syncSlot finds the keyframe at or before`() {
        val index = index(6, 0, 3)
        assertEquals(Slot(2), index.slot(Slot(1)))
        assertNull(index.slot(Slot(5)))
        // The search stops at 400 ms, slot 4, and walks back to the keyframe at slot 3.
        assertEquals(Slot(3), index.syncSlot(ms(450)))
        assertEquals(Slot(3), index.syncSlot(ms(300)))
        // 299 ms stops at slot 2 and walks back past it to slot 0.
        assertEquals(Slot(0), index.syncSlot(ms(299)))
        // Before the first sample nothing is found.
        assertNull(index.syncSlot(ms(-1)))
    }

    @Test
    fun `removeAll empties the window and sequences carry on`() {
        val index = index(3, 0)
        assertEquals(listOf(0L, 1L, 2L), index.removeAll().toList())
        assertNull(index.newestPTS)
        assertFalse(index.contains(Slot(2)))
        // Emptying cleared the newest pts, so pts 0 is taken again, at sequence 3.
        assertEquals(Slot(3), index.append(meta(0)).appended)
    }

    @Test
    fun `seek waits for samples, honours notBefore, and falls back to the oldest keyframe`() {
        assertSame(SeekPlan.notReady, PresentationPolicy.seek(index(0), ms(0), null))
        // Keyframes at 200 and 400 ms.
        val index = index(6, 2, 4)
        // The newest sample is not after the held point.
        assertSame(SeekPlan.notReady, PresentationPolicy.seek(index, ms(100), ms(500)))
        // A target before the held point moves 1 ns past it.
        assertEquals(
            SeekPlan.start(Slot(4), ms(400) + TickSpan(1), ms(400) + TickSpan(1)),
            PresentationPolicy.seek(index, ms(100), ms(400)),
        )
        // Target 300 ms: the newest keyframe at or before it is slot 2 at 200 ms.
        assertEquals(SeekPlan.start(Slot(2), ms(300), ms(300)), PresentationPolicy.seek(index, ms(300), null))
        // Before every keyframe: the oldest keyframe, still hiding up to the target.
        assertEquals(SeekPlan.start(Slot(2), ms(50), ms(50)), PresentationPolicy.seek(index, ms(50), null))
        // Three samples with no keyframe give nothing to start from.
        assertSame(SeekPlan.notReady, PresentationPolicy.seek(index(3), ms(200), null))
    }

    @Test
    fun `feed gives due samples, shown from hideUntil, and lead stays within bounds`() {
        val index = index(3, 0)
        val lead = TickSpan(50_000_000)
        assertNull(PresentationPolicy.feed(index, Slot(2), ms(0), ms(149), lead))
        // With a 50 ms lead the sample at 200 ms is due at 150 ms, not at 149 ms.
        assertEquals(true, PresentationPolicy.feed(index, Slot(2), ms(0), ms(150), lead)?.display)
        // Slot 1 at 100 ms lies before the 150 ms given here, so it is fed but not shown.
        assertEquals(false, PresentationPolicy.feed(index, Slot(1), ms(150), ms(150), lead)?.display)
        // A slot outside the window gives null.
        assertNull(PresentationPolicy.feed(index, Slot(7), ms(0), ms(900), lead))

        // 300 ms gives 150 ms, 2 s gives 250 ms, and a negative span gives zero.
        assertEquals(TickSpan(150_000_000), PresentationPolicy.lead(TickSpan(300_000_000)))
        assertEquals(TickSpan(250_000_000), PresentationPolicy.lead(TickSpan(2_000_000_000)))
        assertEquals(TickSpan.zero, PresentationPolicy.lead(TickSpan(-2_000_000_000)))
    }

    @Test
    fun `drop policy drifts past 500 ms and recovers only to a later keyframe`() {
        // 600 − 100 is exactly 500 ms and has not drifted; 1 ms more has.
        assertFalse(DropPolicy.hasDrifted(ms(100), ms(600)))
        assertTrue(DropPolicy.hasDrifted(ms(100), ms(601)))

        // Keyframes at 0 and 500 ms.
        val index = index(10, 0, 5)
        // At 600 ms there is no recovery yet; at 900 ms the keyframe at 500 ms is the recovery
        // point.
        assertNull(DropPolicy.recovery(index, ms(100), ms(600)))
        assertEquals(Slot(5), DropPolicy.recovery(index, ms(100), ms(900)))
        // The newest keyframe at or before now is not after the late sample.
        assertNull(DropPolicy.recovery(index, ms(600), ms(1200)))
    }

    @Test
    fun `record window starts at a keyframe and past a format change`() {
        // With no keyframe there is no take.
        assertNull(RecordWindow.start(index(4), ms(300), ms(300)))

        // The earlier of 900 and 250 ms is used: the search stops at slot 2 and walks back to slot
        // 0, and no format change lies before 250 ms.
        val plain = RecordWindow.start(index(6, 0, 3), ms(900), ms(250))!!
        assertEquals(Slot(0), plain.first)
        assertNull(plain.truncated)

        // Epoch 2 starts at the keyframe at 400 ms.
        val changed = index(8, 0, 2, 4, 6) { if (it < 4) 1u else 2u }
        // Target 100 ms starts at slot 0 in epoch 1; the walk to 700 ms meets epoch 2 at slot 4, a
        // keyframe, so the take starts there.
        val plan = RecordWindow.start(changed, ms(100), ms(700))!!
        assertEquals(Slot(4), plan.first)
        assertEquals(2u, plan.formatEpoch)
        assertEquals(TruncationReason.formatChangedMidWindow, plan.truncated)
        // The change lies after now: the take keeps its start.
        assertEquals(Slot(2), RecordWindow.start(changed, ms(200), ms(300))!!.first)

        assertTrue(RecordWindow.accepts(ms(100), null, null))
        assertFalse(RecordWindow.accepts(ms(99), ms(100), null))
        // A sample equal to the last appended one is the collect loop's repeated read and is
        // refused.
        assertFalse(RecordWindow.accepts(ms(200), ms(100), ms(200)))
        assertTrue(RecordWindow.accepts(ms(201), ms(100), ms(200)))
    }

    @Test
    fun `swiftRounded takes halves away from zero`() {
        // 0.49999999999999994 stays 0, 1.5000001 rounds to 2, and −0.5 moves away from zero to −1.
        assertEquals(listOf(3.0, -3.0, 0.0, 2.0, -1.0), listOf(2.5, -2.5, 0.49999999999999994, 1.5000001, -0.5).map { it.swiftRounded() })
        // 2.5e-9 s is 2.5 ns, taken away from zero to 3.
        assertEquals(TickSpan(3), TickSpan.seconds(2.5e-9))
    }
}
