package evvirel.videodelay.domain

/** An H.264 NAL unit's kind, by nal_unit_type: the low five bits of its header byte. */
enum class NALKind {
    /** Types 1 to 4: a non-IDR slice or slice data partition. */
    slice,

    /** Type 5: a slice of an IDR picture. */
    idr,

    /** Type 6. */
    sei,

    /** Type 7: sequence parameter set. */
    sps,

    /** Type 8: picture parameter set. */
    pps,

    /** Type 9. */
    accessUnitDelimiter,

    other;

    /** Whether the unit carries picture data. */
    val isVCL: Boolean get() = this === slice || this === idr

    companion object {
        /** The kind of a unit whose header byte is [header]: 0x65 is an IDR, 0x67 an SPS. */
        fun of(header: Byte): NALKind =
            when (header.toInt() and 0x1f) {
                1, 2, 3, 4 -> slice
                5 -> idr
                6 -> sei
                7 -> sps
                8 -> pps
                9 -> accessUnitDelimiter
                else -> other
            }
    }
}
