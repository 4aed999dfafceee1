package evvirel.videodelay.media

import evvirel.videodelay.domain.Ticks
import kotlin.test.Test
import kotlin.test.assertEquals

/** Job 9: reviewing a clip's frames. */
class ReviewTest {
    @Test
    fun `seeks continue, restart at the governing keyframe, or stay`() {
        // Ten frames 100 ms apart, given out of order; keyframes at 0 and 500 ms.
        val times = listOf(3, 0, 1, 2, 4, 5, 6, 7, 8, 9).map { Ticks(it * 100_000_000L) }
        val index = ClipFrameIndex(times, times.map { it.value % 500_000_000L == 0L })
        assertEquals(7, index.frame(Ticks(750_000_000)))
        assertEquals(5, index.syncFrame(7))

        assertEquals(ReviewSeek.Plan.forward, ReviewSeek.plan(index, 2, continuous = true, target = 4))
        assertEquals(ReviewSeek.Plan.restart(0), ReviewSeek.plan(index, 2, continuous = false, target = 4))
        assertEquals(ReviewSeek.Plan.restart(5), ReviewSeek.plan(index, 2, continuous = true, target = 7))
        assertEquals(ReviewSeek.Plan.stay, ReviewSeek.plan(index, 3, continuous = true, target = 3))

        assertEquals(0, ClipPlayback.startFrame(index, 9))
        assertEquals(8, ClipPlayback.startFrame(index, 8))
        // Frame 3 at half speed, shown at 1 s: frame 5 is due 400 ms later.
        assertEquals(1_400_000_000L, ClipPlayback.due(Ticks(500_000_000), Ticks(300_000_000), 1_000_000_000L, 0.5))
    }
}
