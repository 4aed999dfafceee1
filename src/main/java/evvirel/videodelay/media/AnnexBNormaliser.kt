package evvirel.videodelay.media

import evvirel.videodelay.domain.AnnexBScan
import evvirel.videodelay.domain.NALKind
import java.nio.ByteBuffer

/**
 * Turns what a hardware encoder emits into one self-contained Annex B access
 * unit per sample.
 *
 * A sync frame is written with the last-seen SPS and PPS ahead of its units;
 * access-unit delimiters and in-band parameter sets are dropped, and non-slice
 * units that follow the first slice are dropped and counted in
 * [trailingUnitsDropped]. Delta frames are refused until a keyframe has been
 * emitted.
 *
 * [maxUnits] bounds how many NAL units one scan may find.
 */
class AnnexBNormaliser(
    val capacity: Int,
    maxUnits: Long = 64L,
) {
    enum class Outcome {
        /** An access unit of self-contained slices was produced; [output] */
        frame,

        /** Parameter sets were recorded. No frame is written by this call. */
        codecConfig,

        /** The input exceeds [capacity], or the output would not fit. Nothing written. */
        tooLarge,

        /** Garbled. Nothing written. */
        malformed,

        /** A keyframe arrived before both an SPS and a PPS were known. */
        noParameterSets,

        /** A delta frame arrived before the first keyframe. */
        noKeyframeYet,
    }

    companion object {
        /** Largest SPS or PPS kept; a longer one makes the input malformed. */
        const val MAX_PARAMETER_SET = 1024

        /**
         * Room for an SPS and a PPS of up to 1024 bytes each plus their two 4-byte start codes: 2
         * × 1024 + 8 = 2056 bytes.
         */
        private const val PARAMETER_SET_ROOM = 2 * MAX_PARAMETER_SET + 8

        /**
         * Ceiling for one output frame at ([width] × [height]): the 4:2:0 raw
         * picture size plus 64 KiB, capped at 1073741823 bytes.
         */
        fun maxFrameBytes(width: Long, height: Long): Int {
            // The 4:2:0 picture is 1.5 bytes per pixel; 1920 × 1080 gives 3,110,400 + 65,536 =
            // 3,175,936. A zero or negative side counts as 1, so the smallest result is 65,537.
            val raw = width.coerceAtLeast(1) * height.coerceAtLeast(1) * 3 / 2 + 65536
            // The cap runs on Long first, so toInt never overflows.
            return raw.coerceAtMost(1_073_741_823L).toInt()
        }
    }

    /**
     * The scanner, input, output and parameter-set buffers are reused, so every call overwrites
     * the previous [output].
     */
    private val scan = AnnexBScan(maxUnits)

    /** One input frame as it arrived, start codes included. */
    private val input = ByteArray(capacity)

    /** One frame plus room for the injected parameter sets and a 4-byte start code per unit. */
    private val out = ByteArray(capacity + PARAMETER_SET_ROOM + 4 * maxUnits.toInt().coerceAtLeast(1))

    private val outView = ByteBuffer.wrap(out)

    /** Last-seen parameter sets, payload only. */
    private val sps = ByteArray(MAX_PARAMETER_SET)

    private var spsLength = 0
    private val pps = ByteArray(MAX_PARAMETER_SET)
    private var ppsLength = 0

    /** Parameter sets in force when the current epoch began; -1 length = no epoch yet. */
    private val epochSps = ByteArray(MAX_PARAMETER_SET)
    /**
     * -1 never equals a real length, so the first successful keyframe always reports
     * formatChanged.
     */
    private var epochSpsLength = -1

    private val epochPps = ByteArray(MAX_PARAMETER_SET)
    private var epochPpsLength = -1
    private var length = 0
    private var seenKeyframe = false

    /** True once both an SPS and a PPS are known. */
    val hasParameterSets: Boolean
        get() = spsLength > 0 && ppsLength > 0

    /** Parameter sets as credentials, for minting an MP4 sample description. */
    fun format(): ParameterSets? {
        if (!hasParameterSets) return null
        // Copies of just the used bytes, so later frames cannot alter what the caller holds.
        return ParameterSets(sps.copyOf(spsLength), pps.copyOf(ppsLength))
    }

    /** The output buffer for [Outcome.frame] (position 0, limit = length). */
    val output: ByteBuffer
        get() {
            // The limit is set before the position, because a position past the new limit is not
            // allowed.
            outView.limit(length)
            outView.position(0)
            return outView
        }

    /**
     * The whole backing array; only the first [outputLength] bytes belong to the current frame.
     */
    val outputBytes: ByteArray get() = out

    val outputLength: Int get() = length

    /** True if the current [output] holds an IDR (a valid seek point). */
    var isSync = false
        private set

    /**
     * True if the current [output] carries a *new* parameter set — a keyframe
     * after a reconfiguration. Such a frame is still a valid seek point:
     * [output] is self-contained SPS + PPS + IDR.
     */
    var formatChanged = false
        private set

    /** Non-slice units dropped because they followed the first slice. */
    var trailingUnitsDropped = 0L
        private set

    /**
     * Codec-specific config. If valid parameter sets exist, return codecConfig
     * (and remember them). Returns malformed if it has no parameter sets or
     * carries anything other than parameter sets, AUDs and SEI.
     */
    fun acceptCodecConfig(buffer: ByteBuffer, offset: Int, size: Int): Outcome {
        // Checked before copying, because [input] holds only [capacity] bytes.
        if (size > capacity) return Outcome.tooLarge

        copyIn(buffer, offset, size)

        return acceptConfig(size)
    }

    /** [acceptCodecConfig] over a byte array. */
    fun acceptCodecConfig(bytes: ByteArray, offset: Int = 0, size: Int = bytes.size): Outcome {
        if (size > capacity) return Outcome.tooLarge

        bytes.copyInto(input, 0, offset, offset + size)

        return acceptConfig(size)
    }

    private fun acceptConfig(size: Int): Outcome {
        if (!scanInput(size)) return Outcome.malformed

        var spsAt = -1
        var ppsAt = -1

        for (unit in 0 until scan.count) {
            when (scan.kind(unit)) {
                // A second SPS or PPS in one buffer makes it malformed.
                NALKind.sps -> if (spsAt < 0) spsAt = unit else return Outcome.malformed
                NALKind.pps -> if (ppsAt < 0) ppsAt = unit else return Outcome.malformed
                NALKind.accessUnitDelimiter, NALKind.sei -> Unit
                else -> return Outcome.malformed
            }
        }

        // AUDs and SEI alone carry no parameter sets.
        if (spsAt < 0 && ppsAt < 0) return Outcome.malformed

        // Both are checked before either is stored, so a too-long PPS cannot leave a new SPS
        // paired with the old PPS.
        if (!fits(spsAt) || !fits(ppsAt)) return Outcome.malformed

        // Only the sets present are replaced; a config with just a PPS keeps the earlier SPS.
        if (spsAt >= 0) spsLength = remember(spsAt, sps)
        if (ppsAt >= 0) ppsLength = remember(ppsAt, pps)

        return Outcome.codecConfig
    }

    /**
     * Normalise a locally captured AU. A sync frame re-emits its parameter
     * sets (its own if fresh, else the last-seen) as the self-contained head;
     * a delta is emitted only once sync has been seen.
     *
     * Returns tooLarge if the AU exceeds capacity, malformed if unusable;
     * [output] is then empty.
     */
    fun normalise(buffer: ByteBuffer, offset: Int, size: Int): Outcome {
        if (size > capacity) return reject(Outcome.tooLarge)

        copyIn(buffer, offset, size)

        return normaliseInput(size)
    }

    /** [normalise] over a byte array. */
    fun normalise(bytes: ByteArray, offset: Int = 0, size: Int = bytes.size): Outcome {
        if (size > capacity) return reject(Outcome.tooLarge)

        bytes.copyInto(input, 0, offset, offset + size)

        return normaliseInput(size)
    }

    private fun normaliseInput(size: Int): Outcome {
        // A reject clears [output], [isSync] and [formatChanged].
        if (!scanInput(size)) return reject(Outcome.malformed)

        var spsAt = -1
        var ppsAt = -1
        var pictures = 0
        // Local flag; the [isSync] property is set only once the frame is written. An IDR slice
        // anywhere in the unit makes it sync.
        var isSync = false

        for (unit in 0 until scan.count) {
            val kind = scan.kind(unit)
            when {
                kind === NALKind.sps ->
                    if (spsAt < 0) spsAt = unit else return reject(Outcome.malformed)

                kind === NALKind.pps ->
                    if (ppsAt < 0) ppsAt = unit else return reject(Outcome.malformed)

                kind.isVCL -> {
                    pictures++
                    if (kind === NALKind.idr) isSync = true
                }
            }
        }

        // No picture: treat it as codec config if it carries parameter sets; a config refused as
        // malformed clears [output] like any other reject.
        if (pictures == 0) return if (spsAt < 0 && ppsAt < 0) reject(Outcome.malformed) else acceptConfig(size).let { if (it === Outcome.malformed) reject(it) else it }

        // In-band sets are stored before the keyframe checks, so a keyframe carrying its own SPS
        // and PPS passes the hasParameterSets test. A refused delta still updates them.
        if (!fits(spsAt) || !fits(ppsAt)) return reject(Outcome.malformed)

        if (spsAt >= 0) spsLength = remember(spsAt, sps)
        if (ppsAt >= 0) ppsLength = remember(ppsAt, pps)

        if (isSync) {
            if (!hasParameterSets) return reject(Outcome.noParameterSets)
        } else if (!seenKeyframe) {
            return reject(Outcome.noKeyframeYet)
        }

        var at = 0

        // Only sync frames get a head. It is the last-seen pair, including any set stored just
        // above. Its size is covered by PARAMETER_SET_ROOM, so it needs no bounds check.
        if (isSync) {
            at = put(sps, 0, spsLength, at)
            at = put(pps, 0, ppsLength, at)
        }

        var seenPicture = false

        for (unit in 0 until scan.count) {
            val kind = scan.kind(unit)

            if (kind.isVCL) {
                seenPicture = true
            } else {
                // AUDs and in-band sets are dropped wherever they sit; any set is already in the
                // head.
                if (kind === NALKind.accessUnitDelimiter || kind === NALKind.pps || kind === NALKind.sps) continue

                // A non-slice unit after the first slice is dropped and counted.
                if (seenPicture) {
                    trailingUnitsDropped++
                    continue
                }
            }

            // Trailing zeros are cut so they are not copied into the output.
            val n = trimmed(unit)

            // 4 bytes of start code precede every unit.
            if (at + 4 + n > out.size) return reject(Outcome.tooLarge)

            at = put(input, scan.offset(unit), n, at)
        }

        // [length] is set only here, after the whole frame fits.
        length = at
        this.isSync = isSync
        formatChanged = isSync && parameterSetsDifferFromEpoch()

        if (formatChanged) {
            sps.copyInto(epochSps, 0, 0, spsLength)
            epochSpsLength = spsLength
            pps.copyInto(epochPps, 0, 0, ppsLength)
            epochPpsLength = ppsLength
        }

        // Set only after success, so a rejected keyframe leaves deltas refused.
        if (isSync) seenKeyframe = true

        return Outcome.frame
    }

    /**
     * [trailingUnitsDropped] is cumulative and survives a reset.
     */
    fun reset() {
        spsLength = 0
        ppsLength = 0
        epochSpsLength = -1
        epochPpsLength = -1
        seenKeyframe = false
        length = 0
        isSync = false
        formatChanged = false
    }

    /**
     * Scans the first [size] input bytes; false if empty, unscannable, or if
     * anything but zero bytes precedes the first start code.
     */
    private fun scanInput(size: Int): Boolean {
        // An empty buffer is malformed, never an empty frame.
        if (size <= 0) return false

        if (!scan.scan(input, 0, size)) return false

        // Only zero padding may come before the first start code.
        for (i in 0 until scan.startCodeOffset(0)) {
            if (input[i] != 0.toByte()) return false
        }

        return true
    }

    /** Length of [unit] without trailing zero bytes, never below one byte. */
    private fun trimmed(unit: Int): Int {
        var n = scan.byteCount(unit)
        val offset = scan.offset(unit)

        // n > 1 keeps at least the header byte: a unit of 65 88 00 00 trims to 2 bytes.
        while (n > 1 && input[offset + n - 1] == 0.toByte()) n -= 1

        return n
    }

    /** Whether [unit] fits a parameter-set buffer; a negative [unit] (none) always fits. */
    private fun fits(unit: Int): Boolean {
        return unit < 0 || trimmed(unit) <= MAX_PARAMETER_SET
    }

    private fun remember(unit: Int, into: ByteArray): Int {
        val n = trimmed(unit)

        // Only the payload is stored; [put] adds the start code when it is written out.
        input.copyInto(into, 0, scan.offset(unit), scan.offset(unit) + n)

        return n
    }

    /** Append a 4-byte start code plus [size] bytes of [bytes] from [from] at [offset]; return next. */
    private fun put(bytes: ByteArray, from: Int, size: Int, offset: Int): Int {
        var at = offset

        // Always the 4-byte start code 00 00 00 01, whatever form the input used.
        out[at++] = 0
        out[at++] = 0
        out[at++] = 0
        out[at++] = 1

        bytes.copyInto(out, at, from, from + size)

        return at + size
    }

    /**
     * Lengths are compared first, so regionEquals reads only bytes that both buffers have filled.
     */
    private fun parameterSetsDifferFromEpoch(): Boolean =
        epochSpsLength != spsLength || epochPpsLength != ppsLength ||
            !sps.regionEquals(epochSps, spsLength) || !pps.regionEquals(epochPps, ppsLength)

    private fun ByteArray.regionEquals(other: ByteArray, length: Int): Boolean {
        for (i in 0 until length) {
            if (this[i] != other[i]) return false
        }

        return true
    }

    private fun reject(outcome: Outcome): Outcome {
        // A frame is only written on success; none this call.
        length = 0
        isSync = false
        formatChanged = false

        return outcome
    }

    /** Copy [size] bytes out of [buffer] starting at [offset], leaving its position and limit unchanged. */
    private fun copyIn(buffer: ByteBuffer, offset: Int, size: Int) {
        // The caller's buffer keeps its position and limit. Both are restored limit first, which
        // is valid because the saved position never exceeds the saved limit.
        val savedPosition = buffer.position()
        val savedLimit = buffer.limit()

        buffer.limit(offset + size)
        buffer.position(offset)
        buffer.get(input, 0, size)

        buffer.limit(savedLimit)
        buffer.position(savedPosition)
    }
}
