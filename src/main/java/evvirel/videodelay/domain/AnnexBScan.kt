package evvirel.videodelay.domain

/**
 * Finds the NAL units of an Annex B byte range. One scanner is reused for
 * every call and allocates nothing per scan; what it found stays readable
 * until the next [scan].
 *
 * A unit runs from the byte after its `00 00 01` start code to the next start
 * code or the end, so the first zero of a 4-byte `00 00 00 01` is a trailing
 * zero of the unit before, or padding before unit 0. In `00 00 00 01 67 AA 00
 * 00 00 01 68 BB` unit 0 is `67 AA 00` at 4 and unit 1 is `68 BB` at 10.
 */
class AnnexBScan(maxUnits: Long) {
    private val room = maxUnits.coerceIn(0L, Int.MAX_VALUE.toLong()).toInt()
    private val startCodes = IntArray(room)
    private val offsets = IntArray(room)
    private val byteCounts = IntArray(room)
    private val kinds = arrayOfNulls<NALKind>(room)

    /** Units found by the last scan; 0 after one that failed. */
    var count = 0
        private set

    /**
     * Walks `bytes[offset until offset + size]`. False when the range is
     * empty, has no start code, holds more than maxUnits units, or a unit has
     * no byte.
     */
    fun scan(bytes: ByteArray, offset: Int = 0, size: Int = bytes.size - offset): Boolean {
        count = 0
        val end = offset + size
        var found = 0
        var i = offset
        while (i + 2 < end) {
            if (bytes[i].toInt() != 0 || bytes[i + 1].toInt() != 0 || bytes[i + 2].toInt() != 1) {
                i++
                continue
            }
            if (found == room) return false
            if (found > 0) byteCounts[found - 1] = i - offsets[found - 1]
            startCodes[found] = i
            offsets[found] = i + 3
            found++
            i += 3
        }
        if (found == 0) return false
        byteCounts[found - 1] = end - offsets[found - 1]
        for (unit in 0 until found) {
            if (byteCounts[unit] <= 0) return false
            kinds[unit] = NALKind.of(bytes[offsets[unit]])
        }
        count = found
        return true
    }

    fun kind(unit: Int): NALKind = kinds[unit]!!

    /** Where the unit's `00 00 01` starts. */
    fun startCodeOffset(unit: Int): Int = startCodes[unit]

    /** Where the unit's header byte is. */
    fun offset(unit: Int): Int = offsets[unit]

    /** The unit's bytes, header to the next start code, trailing zeros included. */
    fun byteCount(unit: Int): Int = byteCounts[unit]

    /**
     * FNV-1a 64 over the last scan's SPS and PPS units, in order, each without
     * its trailing zeros; null unless that scan held both. [bytes] is the
     * array that was scanned.
     */
    fun parameterSetFingerprint(bytes: ByteArray): ULong? {
        var hash = FNV_OFFSET
        var sps = false
        var pps = false
        for (unit in 0 until count) {
            when (kinds[unit]) {
                NALKind.sps -> sps = true
                NALKind.pps -> pps = true
                else -> continue
            }
            val from = offsets[unit]
            var n = byteCounts[unit]
            // At least the header byte stays: 68 00 00 trims to 68.
            while (n > 1 && bytes[from + n - 1].toInt() == 0) n--
            for (at in from until from + n) hash = (hash xor (bytes[at].toULong() and 0xffuL)) * FNV_PRIME
        }
        return if (sps && pps) hash else null
    }

    private companion object {
        const val FNV_OFFSET = 0xcbf29ce484222325uL
        const val FNV_PRIME = 0x100000001b3uL
    }
}
