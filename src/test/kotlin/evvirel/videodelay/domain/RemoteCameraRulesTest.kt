/*
 * Checks the receive-side rules. FrameAssemblyIndex places datagram fragments, completes each
 * frame once, rejects malformed, stale or disagreeing fragments, gives up old frames while
 * counting their missing fragments, and widens the 32-bit sequence across its wrap. GOPGate passes
 * frames to decode only from a keyframe through an unbroken run. LinkStatsWindow sums per-second
 * counts over five seconds. Every test builds its own objects, so no state carries between them.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertSame

/** Frame reassembly, the keyframe gate and the link's counts. */
class RemoteCameraRulesTest {
    /**
     * The tests rely on two frames being open at once at most and on 1000 bytes being the frame
     * ceiling.
     */
    private val limits = MediaFramingLimits(2u, 1000u)

    /**
     * Each fragment carries 100 bytes at offset fragment × 100, so the default three fragments
     * fill the 300-byte frame exactly.
     */
    private fun header(sequence: UInt, fragment: Int, fragments: Int = 3, bytes: UInt = 300u, key: Boolean = false) =
        MediaDatagramHeader(sequence, key, bytes, (fragment * 100).toUInt(), fragment.toUShort(), fragments.toUShort())

    /**
     * Null unless this fragment completes its frame.
     */
    private fun FrameAssemblyIndex.completes(header: MediaDatagramHeader): AssembledFrame? =
        (place(header, 100).outcome as? FragmentPlacement.Outcome.completed)?.value

    @Test
    fun `fragments in and out of order complete a frame once`() {
        val index = FrameAssemblyIndex(limits)
        val opening = index.place(header(7u, 2, key = true), 100)
        // The first fragment of a frame opens an entry and reports the frame's 300 bytes; fragment
        // 2 lands at offset 200.
        assertEquals(300L, opening.opened)
        assertEquals(200L, opening.offset)
        assertSame(FragmentPlacement.Outcome.accepted, opening.outcome)
        val next = index.place(header(7u, 0, key = true), 100)
        // A later fragment of the same frame finds the same entry and opens nothing.
        assertNull(next.opened)
        assertEquals(opening.entry, next.entry)
        // The third distinct fragment completes frame 7, with its key flag carried through.
        assertEquals(AssembledFrame(7uL, true), index.completes(header(7u, 1, key = true)))

        // A frame at or before the last completed one.
        assertIs<FragmentPlacement.Outcome.rejected>(index.place(header(7u, 0), 100).outcome)
        assertIs<FragmentPlacement.Outcome.rejected>(index.place(header(6u, 0), 100).outcome)
        // A one-fragment frame completes on its only fragment.
        assertEquals(AssembledFrame(8uL, false), index.completes(header(8u, 0, fragments = 1, bytes = 100u)))
    }

    @Test
    fun `malformed, disagreeing and repeated fragments are rejected`() {
        val index = FrameAssemblyIndex(limits)
        index.place(header(1u, 0), 100)
        // Frame 1 is open with fragment 0, so the last three cases are checked against it: a frame
        // size and a key flag that differ from the open frame, and fragment 0 again. Fragment 2 of
        // a 250-byte frame would end at 300.
        val rejected = listOf(
            index.place(header(1u, 1), 0),                  // empty payload
            index.place(header(2u, 0, bytes = 0u), 100),    // empty frame
            index.place(header(2u, 0, bytes = 1001u), 100), // past the frame ceiling
            index.place(header(2u, 3), 100),                // fragment index not below the count
            index.place(header(2u, 2, bytes = 250u), 100),  // payload past the frame's end
            index.place(header(1u, 1, bytes = 400u), 100),  // disagrees with its frame
            index.place(header(1u, 1, key = true), 100),
            index.place(header(1u, 0), 100),                // repeated
        )
        rejected.forEach { assertIs<FragmentPlacement.Outcome.rejected>(it.outcome) }
        // The frame itself is untouched by them.
        index.place(header(1u, 1), 100)
        assertEquals(AssembledFrame(1uL, false), index.completes(header(1u, 2)))
    }

    @Test
    fun `given-up frames count their missing fragments`() {
        val index = FrameAssemblyIndex(limits)
        index.place(header(1u, 0), 100)
        index.place(header(2u, 0), 100)
        // No free entry: frame 1, the oldest, is given up with 2 fragments missing.
        index.place(header(3u, 0), 100)
        // takeLosses hands the count over and clears it, so the next call gives 0.
        assertEquals(2L, index.takeLosses().fragments)
        assertEquals(0L, index.takeLosses().fragments)
        // Completing frame 3 gives up the older frame 2.
        index.place(header(3u, 1), 100)
        index.completes(header(3u, 2))
        assertEquals(2L, index.takeLosses().fragments)
        // After reset a sequence below the last completed one is accepted again.
        index.reset()
        assertEquals(AssembledFrame(1uL, false), index.completes(header(1u, 0, fragments = 1, bytes = 100u)))
    }

    @Test
    fun `the 32-bit sequence extends across its wrap`() {
        val index = FrameAssemblyIndex(limits)
        val single = { sequence: UInt -> header(sequence, 0, fragments = 1, bytes = 100u) }
        assertEquals(0xFFFF_FFFEuL, index.completes(single(0xFFFF_FFFEu))?.extendedSequence)
        // Sequence 1 after 0xFFFF_FFFE is read as the next wrap, 2^32 + 1.
        assertEquals(0x1_0000_0001uL, index.completes(single(1u))?.extendedSequence)
        // Just before the wrap is now stale.
        assertIs<FragmentPlacement.Outcome.rejected>(index.place(single(0xFFFF_FFFFu), 100).outcome)
    }

    @Test
    fun `the gate opens at a keyframe and a gap closes it`() {
        // Trace: 1 drops with no keyframe yet; 2 is a keyframe and 3 follows it; 5 skips 4 and
        // closes the gate, so 6 drops too; keyframe 7 reopens it; the repeated 7 drops; 8 follows
        // 7.
        val gate = GOPGate()
        val verdicts = listOf(1 to false, 2 to true, 3 to false, 5 to false, 6 to false, 7 to true, 7 to true, 8 to false)
            .map { (sequence, key) -> gate.admit(sequence.toULong(), key) }
        val d = GOPGate.Verdict.decode
        val x = GOPGate.Verdict.drop
        assertEquals(listOf(x, d, d, x, x, d, x, d), verdicts)
        gate.reset()
        // After reset a non-keyframe drops, as it would before any keyframe.
        assertEquals(x, gate.admit(9uL, false))
    }

    @Test
    fun `link stats sum the last five seconds`() {
        val stats = LinkStatsWindow()
        stats.note(second = 10, wireBytes = 1000, refusedDatagrams = 1)
        stats.note(second = 14, wireBytes = 4000, lost = 2, lostDatagrams = 3)
        // Seconds 10 to 14 hold 5000 bytes: 5000 × 8 / 5 s = 8000 bits per second.
        assertEquals(8000L, stats.bitsPerSecond(14))
        assertEquals(1L, stats.refusedDatagrams(14))
        // Second 10 falls out at 15, and a second not yet come counts nothing.
        assertEquals(6400L, stats.bitsPerSecond(15))
        assertEquals(0L, stats.refusedDatagrams(15))
        assertEquals(0L, stats.bitsPerSecond(9))
        // Second 15 reuses second 10's bucket.
        stats.note(second = 15, lost = 1)
        stats.note(second = 10, lost = 5)
        // Second 15 holds 1 lost and second 14 holds 2; the later note for second 10 does not
        // count at 15, since that bucket now holds second 15.
        assertEquals(3L, stats.lostFrames(15))
        assertEquals(3L, stats.lostDatagrams(15))
    }
}
