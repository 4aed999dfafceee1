/*
 * Checks AnnexBScan: splitting a byte array at 3- and 4-byte start codes into units with a kind, a
 * start-code offset, a payload offset and a byte count; failing on input it cannot split; and
 * fingerprinting an SPS and PPS pair. Each test reuses one scanner, so every scan replaces the
 * units of the scan before it, and the number given to AnnexBScan is how many units one scan may
 * hold.
 */
package evvirel.videodelay.domain

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue

class AnnexBScanTest {
    /**
     * Each Int is cut to a byte, so values above 127 such as 0xAA become negative Bytes.
     */
    private fun bytes(vararg values: Int) = ByteArray(values.size) { values[it].toByte() }

    @Test
    fun `3- and 4-byte start codes, padding and trailing zeros`() {
        val scan = AnnexBScan(8)
        // Padding, a 4-byte SPS, a 3-byte PPS and a 4-byte IDR.
        val stream = bytes(0, 0, 0, 0, 1, 0x67, 0xAA, 0, 0, 1, 0x68, 0xBB, 0, 0, 0, 1, 0x65, 0x88)
        assertTrue(scan.scan(stream))
        assertEquals(3, scan.count)
        assertEquals(listOf(NALKind.sps, NALKind.pps, NALKind.idr), (0 until 3).map { scan.kind(it) })
        // Each start-code offset points at the 0, 0, 1 itself, at indices 2, 7 and 13, so the
        // extra zero of a 4-byte code lies before that offset.
        assertEquals(listOf(2, 7, 13), (0 until 3).map { scan.startCodeOffset(it) })
        assertEquals(listOf(5, 10, 16), (0 until 3).map { scan.offset(it) })
        // The PPS carries the first zero of the IDR's 4-byte code.
        assertEquals(listOf(2, 3, 2), (0 until 3).map { scan.byteCount(it) })
        assertTrue(NALKind.idr.isVCL && NALKind.slice.isVCL && !NALKind.sei.isVCL)

        // A sub-range is scanned on its own: offsets stay indices into the array.
        assertTrue(scan.scan(stream, 7, 7))
        assertEquals(listOf(NALKind.pps), (0 until scan.count).map { scan.kind(it) })
        assertEquals(10, scan.offset(0))
        // The range ends before the IDR's start code, so the PPS runs to the range end and keeps
        // both zeros: indices 10 to 13, 4 bytes.
        assertEquals(4, scan.byteCount(0))
    }

    @Test
    fun `empty, garbage, empty units and too many units fail`() {
        val scan = AnnexBScan(2)
        assertFalse(scan.scan(ByteArray(0)))
        assertFalse(scan.scan(bytes(0x12, 0x34, 0x56, 0x00, 0x00)))
        // A start code right after another leaves an empty unit between them.
        assertFalse(scan.scan(bytes(0, 0, 1, 0, 0, 1, 0x65)))
        // A start code at the very end leaves an empty unit after it.
        assertFalse(scan.scan(bytes(0, 0, 1, 0x65, 0x88, 0, 0, 1)))
        // Three units pass this scanner's limit of two.
        assertFalse(scan.scan(bytes(0, 0, 1, 0x09, 0, 0, 1, 0x67, 0, 0, 1, 0x68)))
        // After a failed scan no units remain.
        assertEquals(0, scan.count)
        assertTrue(scan.scan(bytes(0, 0, 1, 0x67, 0, 0, 1, 0x68)))
    }

    @Test
    fun `fingerprint is equal for equal sets and needs both`() {
        val scan = AnnexBScan(4)
        val fourByte = bytes(0, 0, 0, 1, 0x67, 0x42, 0, 0, 0, 1, 0x68, 0xCE)
        // In each array one set carries a trailing zero (the SPS from the next 4-byte code above,
        // the PPS here), yet the fingerprints match, so that zero and the length of the codes do
        // not enter the fingerprint.
        val threeByte = bytes(0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x68, 0xCE, 0)
        scan.scan(fourByte)
        val first = scan.parameterSetFingerprint(fourByte)
        scan.scan(threeByte)
        assertEquals(first, scan.parameterSetFingerprint(threeByte))

        val other = bytes(0, 0, 1, 0x67, 0x43, 0, 0, 1, 0x68, 0xCE)
        scan.scan(other)
        // A single changed SPS byte gives a different fingerprint.
        assertNotEquals(first, scan.parameterSetFingerprint(other))

        val spsOnly = bytes(0, 0, 1, 0x67, 0x42, 0, 0, 1, 0x65, 0x88)
        scan.scan(spsOnly)
        // With no PPS there is no fingerprint.
        assertNull(scan.parameterSetFingerprint(spsOnly))
    }
}
