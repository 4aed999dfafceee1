package evvirel.videodelay.media

/**
 * The preview's seek rule: a request continues forward from the shown frame
 * only when decoding is continuous, the target lies ahead of the shown frame
 * and the target's governing keyframe is not past it. Every other move
 * restarts at the target's governing keyframe.
 */
object ReviewSeek {
    fun plan(index: ClipFrameIndex, shown: Int?, continuous: Boolean, target: Int): Plan {
        // With no shown frame the plan always restarts. A shown frame equal to the target stays.
        if (shown == null || shown != target) {
            val keyframe = index.syncFrame(target)
            // E.g. shown 10, target 14: a keyframe at 8 continues forward; a keyframe at 12
            // restarts there.
            return if (shown != null && continuous && target > shown && keyframe <= shown) {
                Plan.forward
            } else {
                Plan.restart(keyframe)
            }
        }
        return Plan.stay
    }

    sealed interface Plan {
        /** Already there. */
        data object stay : Plan

        /** Continue decoding forward from the shown frame. */
        data object forward : Plan

        /** Restart at [keyframe]. */
        data class restart(val keyframe: Int) : Plan
    }
}
