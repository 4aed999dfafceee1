package evvirel.videodelay.media

import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 Per-frame presentation times of a clip with their keyframe flags, sorted by time.
 */
class ClipFrameIndex(
    times: List<Ticks>,
    /**
    keyframe flag per frame; by default only the first frame is a keyframe.*/
    sync: List<Boolean> = List(times.size) { it == 0 },
) {
    /** ascending presentation times, sorted defensively at construction. */
    val times: List<Ticks>

    private val keyframes: BooleanArray

    init {
        require(sync.size == times.size) { "one keyframe flag per frame" }
        // sortedBy is stable, so equal times keep their input order. Each keyframe flag moves with
        // its frame.
        val order = times.indices.sortedBy { times[it] }
        this.times = order.map { times[it] }
        this.keyframes = BooleanArray(order.size) { sync[order[it]] }
    }

    val first: Ticks? get() = times.firstOrNull()

    val last: Ticks? get() = times.lastOrNull()

    val count: Int get() = times.size

    /** Last frame at or before [at], or 0 if [at] precedes every frame. null only for empty clips. */
    fun frame(at: Ticks): Int? {
        if (times.isEmpty()) return null
        var lo = 0
        var hi = times.size - 1
        var found: Int? = null
        while (lo <= hi) {
            val mid = (lo + hi) / 2
            if (times[mid] <= at) { found = mid; lo = mid + 1 } else hi = mid - 1
        }
        // Times [0, 33, 66] at 40 give 1. At -5 no frame qualifies, so the result is 0.
        return found ?: 0
    }

    fun time(of: Int): Ticks? = times.getOrNull(of)

    /** Whether [frame] is a keyframe (out of range = false). */
    fun isSync(frame: Int): Boolean = keyframes.getOrElse(frame) { false }

    /** Nearest keyframe at or before [atOrBefore]; 0 always qualifies. */
    fun syncFrame(atOrBefore: Int): Int {
        // An out-of-range index is clamped. An empty index gives 0 without reading [keyframes].
        var frame = atOrBefore.coerceIn(0, maxOf(0, times.size - 1))
        while (frame > 0 && !keyframes[frame]) frame -= 1
        return frame
    }

    /** Span from the first to the last frame, at least one tick. */
    val span: TickSpan
        get() {
            // An empty clip also gives one tick, so the span is never zero.
            val first = first ?: return TickSpan(1L)
            val last = last ?: return TickSpan(1L)
            return maxOf(last - first, TickSpan(1L))
        }
}
