package evvirel.videodelay.domain

/** A frame whose fragments are all in: its sequence extended to 64 bits, and whether it is a keyframe. */
data class AssembledFrame(val extendedSequence: ULong, val isKeyframe: Boolean)

/**
 * Where one datagram's payload goes: [offset] bytes into the frame held by
 * [entry]. [opened] is the frame's byte count when this datagram opened the
 * entry, else null.
 */
class FragmentPlacement(val entry: Int, val offset: Long, val opened: Long?, val outcome: Outcome) {
    sealed interface Outcome {
        /** Not placed; nothing is written. */
        class rejected : Outcome

        /** Placed; the frame still waits for fragments. */
        data object accepted : Outcome

        /** Placed, and it was the frame's last missing fragment. */
        class completed(val value: AssembledFrame) : Outcome
    }
}

/**
 * The frames being reassembled from datagrams, one entry per frame in flight
 * (`0 until framesInFlight`), without their bytes.
 *
 * A frame is complete once all its fragments are in; completing it gives up
 * every older frame still open. A new frame takes a free entry, else the
 * oldest frame's entry. The fragments that given-up frames never got are
 * counted until [takeLosses].
 */
class FrameAssemblyIndex(private val limits: MediaFramingLimits) {
    /** Fragments lost with given-up frames. */
    @JvmInline
    value class Losses(val fragments: Long)

    private val entries = limits.framesInFlight.toInt()
    private val open = BooleanArray(entries)
    private val sequences = LongArray(entries)
    private val keyframes = BooleanArray(entries)
    private val frameBytes = LongArray(entries)
    private val fragmentCounts = IntArray(entries)
    private val received = IntArray(entries)

    /** A bit per fragment index, up to 65,535 fragments a frame. */
    private val arrived = Array(entries) { LongArray(1024) }

    private var highest = NONE
    private var lastCompleted = NONE
    private var lost = 0L

    /**
     * Places a datagram of [length] payload bytes. Rejected: an empty
     * payload, a frame of 0 bytes or past the limit, a fragment index not
     * below the count, a payload past the frame's end, a header that
     * disagrees with its frame, a repeated fragment, and a frame at or before
     * the last completed one.
     */
    fun place(header: MediaDatagramHeader, length: Int): FragmentPlacement {
        val bytes = header.frameBytes.toLong()
        val fragments = header.fragments.toInt()
        val fragment = header.fragment.toInt()
        val offset = header.offset.toLong()
        if (length <= 0 || bytes == 0L || bytes > limits.maxFrameBytes.toLong()) return REJECTED
        if (fragment >= fragments || offset + length > bytes) return REJECTED
        val sequence = extend(header.sequence)
        if (sequence < 0 || sequence <= lastCompleted) return REJECTED

        var entry = entryOf(sequence)
        var opened: Long? = null
        if (entry < 0) {
            entry = open.indexOf(false)
            if (entry < 0) {
                entry = oldest()
                giveUp(entry)
            }
            open[entry] = true
            sequences[entry] = sequence
            keyframes[entry] = header.isKeyframe
            frameBytes[entry] = bytes
            fragmentCounts[entry] = fragments
            received[entry] = 0
            arrived[entry].fill(0L, 0, (fragments + 63) / 64)
            opened = bytes
        } else if (keyframes[entry] != header.isKeyframe || frameBytes[entry] != bytes || fragmentCounts[entry] != fragments) {
            return REJECTED
        }

        val word = arrived[entry]
        val bit = 1L shl (fragment and 63)
        if (word[fragment / 64] and bit != 0L) return REJECTED
        word[fragment / 64] = word[fragment / 64] or bit
        received[entry]++
        if (sequence > highest) highest = sequence
        if (received[entry] < fragments) return FragmentPlacement(entry, offset, opened, FragmentPlacement.Outcome.accepted)

        open[entry] = false
        lastCompleted = sequence
        for (older in 0 until entries) if (open[older] && sequences[older] < sequence) giveUp(older)
        val frame = AssembledFrame(sequence.toULong(), header.isKeyframe)
        return FragmentPlacement(entry, offset, opened, FragmentPlacement.Outcome.completed(frame))
    }

    /** The fragments of given-up frames that never arrived, since the last call. */
    fun takeLosses(): Losses = Losses(lost).also { lost = 0L }

    /** Forgets every frame, the sequences seen, and the losses. */
    fun reset() {
        open.fill(false)
        highest = NONE
        lastCompleted = NONE
        lost = 0L
    }

    /**
     * The 32-bit [sequence] as the 64-bit one nearest the highest seen: after
     * 0x1_FFFF_FFFE, 1 is 0x2_0000_0001 and 0xFFFF_FFF0 is 0x1_FFFF_FFF0.
     * Negative for a sequence before the first.
     */
    private fun extend(sequence: UInt): Long {
        if (highest == NONE) return sequence.toLong()
        // The signed 32-bit distance from the highest seen.
        return highest + (sequence - highest.toUInt()).toInt()
    }

    private fun entryOf(sequence: Long): Int {
        for (entry in 0 until entries) if (open[entry] && sequences[entry] == sequence) return entry
        return -1
    }

    private fun oldest(): Int {
        var oldest = 0
        for (entry in 1 until entries) if (sequences[entry] < sequences[oldest]) oldest = entry
        return oldest
    }

    private fun giveUp(entry: Int) {
        open[entry] = false
        lost += fragmentCounts[entry] - received[entry]
    }

    private companion object {
        const val NONE = -1L
        val REJECTED = FragmentPlacement(-1, 0L, null, FragmentPlacement.Outcome.rejected())
    }
}
