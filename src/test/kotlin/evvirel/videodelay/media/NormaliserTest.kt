/*
 * Feeds H.264 Annex B streams through AnnexBNormaliser after the codec config is stored, and
 * checks that each encoder buffer comes out as a self-contained access unit. Deltas before the
 * first keyframe are refused, and keyframes get the parameter sets put in front. An in-band SPS
 * change raises formatChanged for one frame only. Results are read from outputBytes up to
 * outputLength, and isSync, formatChanged and format() describe the last frame. SpsDimensions is
 * checked for reading the cropped picture size, and for giving null on a non-SPS or truncated
 * unit.
 */
package evvirel.videodelay.media

import evvirel.videodelay.media.H264.annexB
import evvirel.videodelay.media.H264.bytes
import java.nio.ByteBuffer
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue

/** Jobs 1 and 2: encoder output into self-contained access units, and the picture size. */
class NormaliserTest {
    @Test
    fun `encoder buffers become self-contained access units`() {
        val normaliser = AnnexBNormaliser(AnnexBNormaliser.maxFrameBytes(1920, 1080))
        val config = annexB(H264.sps, H264.pps)
        assertEquals(AnnexBNormaliser.Outcome.codecConfig, normaliser.acceptCodecConfig(ByteBuffer.wrap(config), 0, config.size))
        // A delta that arrives before any keyframe yields noKeyframeYet, because it cannot be
        // decoded on its own.
        assertEquals(AnnexBNormaliser.Outcome.noKeyframeYet, normaliser.normalise(annexB(H264.aud, H264.delta)))

        // 3-byte start codes in, AUD dropped, the sets put in front.
        val keyframe = bytes(0, 0, 1) + H264.aud + bytes(0, 0, 1) + H264.sei + bytes(0, 0, 1) + H264.idr
        assertEquals(AnnexBNormaliser.Outcome.frame, normaliser.normalise(keyframe))
        // Only the first outputLength bytes are compared. The 3-byte start codes come back as
        // 4-byte ones.
        assertContentEquals(annexB(H264.sps, H264.pps, H264.sei, H264.idr), normaliser.outputBytes.copyOf(normaliser.outputLength))
        assertTrue(normaliser.isSync && normaliser.formatChanged)

        val format = normaliser.format()!!
        assertEquals(ParameterSets(H264.sps, H264.pps), format)
        assertContentEquals(config, format.annexB())
        assertEquals(ParameterSets(H264.sps, H264.pps).fingerprint, format.fingerprint)

        // A delta after the keyframe passes through unchanged and is neither sync nor a format
        // change.
        assertEquals(AnnexBNormaliser.Outcome.frame, normaliser.normalise(annexB(H264.delta)))
        assertContentEquals(annexB(H264.delta), normaliser.outputBytes.copyOf(normaliser.outputLength))
        assertFalse(normaliser.isSync || normaliser.formatChanged)

        // A new SPS in band marks the format change once.
        assertEquals(AnnexBNormaliser.Outcome.frame, normaliser.normalise(annexB(H264.sps640, H264.pps, H264.idr)))
        assertTrue(normaliser.formatChanged)
        assertTrue(normaliser.format()!!.fingerprint != format.fingerprint)
        // A second keyframe with the same sets clears formatChanged again.
        normaliser.normalise(annexB(H264.idr))
        assertFalse(normaliser.formatChanged)
        assertEquals(3_175_936, AnnexBNormaliser.maxFrameBytes(1920, 1080))
    }

    @Test
    fun `the picture size is read from the SPS`() {
        assertEquals(1920 to 1080, SpsDimensions.parse(H264.sps))
        assertEquals(640 to 480, SpsDimensions.parse(H264.sps640))
        assertNull(SpsDimensions.parse(H264.pps))
        // Two bytes are too few to hold the size fields, so parse gives null rather than a size.
        assertNull(SpsDimensions.parse(bytes(0x67, 0x64)))
    }
}
