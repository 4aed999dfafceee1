package evvirel.videodelay.domain

/**
 * Lets a decoder see only frames it can decode: a keyframe opens the gate,
 * and deltas pass only while it is open and each follows the last one
 * admitted. After 7 (key), 8, a gap at 9 makes 10 drop, and so does every
 * delta until the next keyframe.
 */
class GOPGate {
    enum class Verdict {
        decode,
        drop,
    }

    private var open = false
    private var seen = false
    private var lastSeen = 0uL
    private var lastAdmitted = 0uL

    fun admit(extendedSequence: ULong, isKeyframe: Boolean): Verdict {
        // A frame at or before the last one seen comes too late to decode.
        if (seen && extendedSequence <= lastSeen) return Verdict.drop
        seen = true
        lastSeen = extendedSequence
        if (isKeyframe || (open && extendedSequence == lastAdmitted + 1uL)) {
            open = true
            lastAdmitted = extendedSequence
            return Verdict.decode
        }
        open = false
        return Verdict.drop
    }

    /** Closes the gate and forgets what it has seen. */
    fun reset() {
        open = false
        seen = false
    }
}
