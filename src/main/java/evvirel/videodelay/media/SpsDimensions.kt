package evvirel.videodelay.media

/**
 * The coded picture dimensions from an H.264 sequence parameter set, reading
 * only as far as they live.
 */
object SpsDimensions {
    /**
     * `(width, height)` coded pixels — before any container rotation — or
     * null when the SPS cannot be read.
     */
    fun parse(sps: ByteArray): Pair<Int, Int>? =
        try { read(unescape(sps)) } catch (_: IndexOutOfBoundsException) { null } catch (_: IllegalArgumentException) { null }

    /**
     * These profiles carry chroma format, bit depth and scaling fields before the rest.
     */
    private val HIGH_PROFILES =
        setOf(100, 110, 122, 244, 44, 83, 86, 118, 128, 138, 139, 134, 135)

    private fun read(rbsp: ByteArray): Pair<Int, Int>? {
        // The low five bits of the header byte are the NAL unit type, and 7 is an SPS.
        if (rbsp.isEmpty() || rbsp[0].toInt() and 0x1f != 7) return null

        val bits = Bits(rbsp, 8) // the NAL header byte is shifted past
        val profile = bits.u(8)
        bits.u(16) // constraint flags and level
        bits.ue() // seq parameter set id

        var chroma = 1
        var separatePlanes = false
        if (profile in HIGH_PROFILES) {
            chroma = bits.ue()
            if (chroma == 3) separatePlanes = bits.u(1) == 1
            bits.ue(); bits.ue()              // bit depths
            bits.u(1)                         // qpprime transform bypass
            if (bits.u(1) == 1) {             // scaling matrices
                // There are eight lists, or twelve for 4:4:4. The first six have 16 entries (4×4)
                // and the rest 64 (8×8).
                repeat(if (chroma == 3) 12 else 8) { i ->
                    if (bits.u(1) == 1) skipScalingList(bits, if (i < 6) 16 else 64)
                }
            }
        }

        bits.ue() // log2 max frame num
        // Type 2 has no further fields.
        when (bits.ue()) { // pic order cnt type
            0 -> bits.ue()
            1 -> {
                bits.u(1); bits.se(); bits.se()
                repeat(bits.ue()) { bits.se() }
            }
            else -> {}
        }
        bits.ue() // max ref frames
        bits.u(1) // gaps allowed
        val widthInMbs = bits.ue() + 1
        val heightInMapUnits = bits.ue() + 1
        val frameMbsOnly = bits.u(1)
        if (frameMbsOnly == 0) bits.u(1) // mbs_adaptive_frame_field
        bits.u(1) // direct 8x8

        var left = 0; var right = 0; var top = 0; var bottom = 0
        if (bits.u(1) == 1) { // cropping
            left = bits.ue(); right = bits.ue(); top = bits.ue(); bottom = bits.ue()
        }

        // Table 6-1, and the units crop offsets are measured in vary the
        // same way.
        val arrayType = if (separatePlanes) 0 else chroma
        val subWidth = if (chroma == 3) 1 else 2
        val subHeight = if (chroma == 1) 2 else 1
        val cropX = if (arrayType == 0) 1 else subWidth
        // Without frame_mbs_only the height counts field pairs, so the vertical crop units double.
        val cropY = (if (arrayType == 0) 1 else subHeight) * (2 - frameMbsOnly)

        val width = widthInMbs * 16 - cropX * (left + right)
        // For 1920×1080 4:2:0 progressive: 120 and 68 macroblocks and a bottom crop of 4, so 1088
        // − 2 × 4 = 1080.
        val height = (2 - frameMbsOnly) * heightInMapUnits * 16 - cropY * (top + bottom)
        return if (width > 0 && height > 0) width to height else null
    }

    private fun skipScalingList(bits: Bits, size: Int) {
        var last = 8; var next = 8
        repeat(size) {
            // Deltas wrap modulo 256. Once an entry is zero, the rest repeat the last value and
            // read no more bits.
            if (next != 0) next = (last + bits.se() + 256) % 256
            last = if (next == 0) last else next
        }
    }

    /** Remove the 0x03 emulation-prevention bytes before reading a bit
     * string: `00 00 03 xx` is really `00 00 xx`. */
    private fun unescape(nal: ByteArray): ByteArray {
        val out = ByteArray(nal.size)
        var n = 0
        var zeros = 0
        for (b in nal) {
            // After two zeros a 03 is dropped and the zero run starts over, so `00 00 03 00 00 03`
            // loses both 03s.
            if (zeros >= 2 && b.toInt() == 3) { zeros = 0; continue }
            out[n++] = b
            zeros = if (b.toInt() == 0) zeros + 1 else 0
        }
        return out.copyOf(n)
    }

    private class Bits(private val bytes: ByteArray, private var position: Int) {
        fun u(count: Int): Int {
            var value = 0
            repeat(count) {
                // Reading past the end throws, and `parse` turns that into null.
                val current = bytes[position ushr 3].toInt()
                value = (value shl 1) or ((current ushr (7 - (position and 7))) and 1)
                position++
            }
            return value
        }

        /** Exp-Golomb, unsigned. */
        fun ue(): Int {
            var zeros = 0
            while (u(1) == 0) {
                // More than 31 leading zeros would overflow an Int.
                if (++zeros >= 32) throw IllegalArgumentException("exp-Golomb code too long")
            }
            // `00111` has two leading zeros and a suffix of 3, giving 3 + 3 = 6.
            return (1 shl zeros) - 1 + u(zeros)
        }

        /** Exp-Golomb, signed. */
        fun se(): Int = ue().let { k -> if (k and 1 == 1) (k + 1) / 2 else -(k / 2) }
    }
}
