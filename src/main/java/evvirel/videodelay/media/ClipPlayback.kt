package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 Scheduling helpers for clip playback.
 */
object ClipPlayback {
    /**
     Wall-clock nanoseconds at which the frame at [pts] falls due, given the frame at [anchorPts] was shown at [anchorWallNanos] and playback runs at [rate] (1.0 = realtime).*/
    fun due(pts: Ticks, anchorPts: Ticks, anchorWallNanos: Long, rate: Double): Long =
        anchorWallNanos + ((pts - anchorPts).value / rate).toLong()

    /**
     Where playback should start given the frame last shown: keep [shown] unless it is unknown or within 50 ms of the last frame, in which case restart from frame 0.*/
    fun startFrame(index: ClipFrameIndex, shown: Int?): Int {
        val last = index.last ?: return 0
        val frame = shown ?: return 0
        // An index outside the clip restarts from frame 0.
        val at = index.time(frame) ?: return 0
        // A frame within 50 ms of the last counts as the end.
        return if (at >= last - TickSpan.seconds(0.05)) 0 else frame
    }
}
