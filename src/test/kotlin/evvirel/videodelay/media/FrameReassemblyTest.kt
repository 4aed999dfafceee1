/*
 * Checks that FrameReassembly, fed datagram headers and payloads through record, hands each
 * complete frame to its callback once, with its bytes in fragment order. It also checks that once
 * a frame goes missing, later delta frames are held back until a keyframe arrives. The callback
 * copies each frame's remaining bytes into a list alongside its extended sequence. health then
 * reports the losses and refusals counted for each emplacement.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.Ticks
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals

/** Job 10: a remote camera's datagrams made frames again. */
class FrameReassemblyTest {
    @Test
    fun `fragments out of order deliver a frame once, and a lost frame holds deltas until a keyframe`() {
        val delivered = mutableListOf<Pair<ULong, ByteArray>>()
        val reassembly = FrameReassembly(MediaFramingLimits(4u, 1000u)) { _, frame, bytes ->
            delivered += frame.extendedSequence to ByteArray(bytes.remaining()).also { bytes.get(it) }
        }
        val now = Ticks(5_000_000_000)
        /** Sends [fragments] of frame [sequence], 3 bytes each, fragment n holding n+1 three times. */
        fun send(sequence: UInt, key: Boolean, count: Int, vararg fragments: Int) = fragments.forEach { n ->
            val header = MediaDatagramHeader(sequence, key, (count * 3).toUInt(), (n * 3).toUInt(), n.toUShort(), count.toUShort())
            reassembly.record(EmplacementID.side, header, ByteArray(3) { (n + 1).toByte() }, now)
        }

        send(1u, true, 3, 2, 0, 1)
        // A repeat of fragment 1 after frame 1 is complete must not deliver that frame a second
        // time.
        send(1u, true, 3, 1)
        assertEquals(listOf(1uL), delivered.map { it.first })
        assertContentEquals(byteArrayOf(1, 1, 1, 2, 2, 2, 3, 3, 3), delivered[0].second)

        send(2u, false, 2, 0) // its second fragment never comes
        send(3u, false, 1, 0)
        send(4u, false, 1, 0)
        // Frame 2 never completes, so the deltas 3 and 4 that follow it are not delivered.
        assertEquals(1, delivered.size)
        send(5u, true, 1, 0)
        assertEquals(listOf(1uL, 5uL), delivered.map { it.first })

        val health = reassembly.health(EmplacementID.side, now)
        // Frame 2 was skipped, and frames 3 and 4 were refused at the gate.
        assertEquals(3L, health.framesLost)
        // The one lost datagram is frame 2's second fragment, which never arrived.
        assertEquals(1L, health.datagramsLost)
        assertEquals(1L, health.datagramsRefused)
        assertEquals(now, health.lastFrame)
        // An emplacement that received nothing reports zero bits per second.
        assertEquals(0L, reassembly.health(EmplacementID.front, now).bitsPerSecond)
    }
}
