package evvirel.videodelay.media

import evvirel.videodelay.domain.AnnexBScan

/**
 * The decoder-config parameters, carried annex-b exactly as the decoder
 * consumes them. Construction fails for bytes the scanner cannot walk.
 */
class ParameterSets(sps: ByteArray, pps: ByteArray) {
    /**
     * Copied on the way in and out so no caller can change the bytes behind the fingerprint,
     * equals or hashCode.
     */
    private val spsBytes = sps.copyOf()
    private val ppsBytes = pps.copyOf()

    /** The scanner's fingerprint of these parameter sets. */
    val fingerprint: ULong = run {
        val blob = annexB()
        val scan = AnnexBScan(2L)
        check(scan.scan(blob)) { "parameter sets that do not scan" }
        checkNotNull(scan.parameterSetFingerprint(blob))
    }

    val sps: ByteArray
        get() = spsBytes.copyOf()
    val pps: ByteArray
        get() = ppsBytes.copyOf()

    /** Fresh each call so no decoder can corrupt another's input. */
    fun annexB(): ByteArray {
        // Each set gets a four-byte start code 00 00 00 01, e.g. a 10-byte SPS and 4-byte PPS make
        // 22 bytes, the second code at 14.
        val out = ByteArray(4 + spsBytes.size + 4 + ppsBytes.size)
        out[3] = 1
        spsBytes.copyInto(out, 4)
        out[4 + spsBytes.size + 3] = 1
        ppsBytes.copyInto(out, 4 + spsBytes.size + 4)
        return out
    }

    /**
     * Equality and hashing go by content, so two instances built from equal arrays match.
     */
    override fun equals(other: Any?): Boolean =
        other is ParameterSets &&
            spsBytes.contentEquals(other.spsBytes) &&
            ppsBytes.contentEquals(other.ppsBytes)

    override fun hashCode(): Int = 31 * spsBytes.contentHashCode() + ppsBytes.contentHashCode()

    override fun toString(): String = "ParameterSets(sps=${spsBytes.size} B, pps=${ppsBytes.size} B)"
}
