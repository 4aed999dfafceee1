package evvirel.videodelay.domain

/** How many frames may be incomplete at once, and how large one frame may be. */
data class MediaFramingLimits(val framesInFlight: UInt, val maxFrameBytes: UInt) {
    companion object {
        /** 8 frames of up to 4 MiB. */
        val standard = MediaFramingLimits(8u, 4u * 1024u * 1024u)
    }
}

/**
 * The header of one validated media datagram: which frame it belongs to, and
 * where its payload goes in that frame. [sequence] wraps at 2^32.
 */
data class MediaDatagramHeader(
    val sequence: UInt,
    val isKeyframe: Boolean,
    val frameBytes: UInt,
    val offset: UInt,
    val fragment: UShort,
    val fragments: UShort,
)
