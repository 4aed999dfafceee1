package evvirel.videodelay.media

/** Real H.264 units for the tests, as byte literals. */
object H264 {
    fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    /** High profile, level 4.0, 1920x1088 coded, cropped to 1920x1080. */
    val sps = bytes(0x67, 0x64, 0x00, 0x28, 0xAC, 0xB4, 0x03, 0xC0, 0x11, 0x3F, 0x2A)

    /** Constrained baseline, level 3.0, 640x480. */
    val sps640 = bytes(0x67, 0x42, 0xC0, 0x1E, 0xDA, 0x02, 0x80, 0xF6, 0x40)

    val pps = bytes(0x68, 0xCE, 0x3C, 0x80)
    val aud = bytes(0x09, 0xF0)
    val sei = bytes(0x06, 0x05, 0x01, 0x00, 0x80)
    val idr = bytes(0x65, 0x88, 0x84, 0x00, 0x21)
    val delta = bytes(0x41, 0x9A, 0x02, 0x1C)

    /** The units behind 4-byte start codes. */
    fun annexB(vararg units: ByteArray): ByteArray =
        units.fold(ByteArray(0)) { stream, unit -> stream + bytes(0, 0, 0, 1) + unit }
}
