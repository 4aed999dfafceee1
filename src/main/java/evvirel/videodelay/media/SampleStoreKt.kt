@file:JvmName("SampleStoreKt")

package evvirel.videodelay.media

/**
 * The byte cap a ring may claim for a heap of [heapBytes], within 0 to
 * 160 MiB; an unknown heap gets the 160 MiB ceiling.
 */
fun ringCeilingForHeap(heapBytes: Long): Long =
    if (heapBytes <= 0 || heapBytes == Long.MAX_VALUE) {
        // A Long.MAX_VALUE heap counts as unknown. A 256 MiB heap gives about 78.7 MiB; 10 MiB or
        // less gives 0.
        160L * 1024 * 1024
    } else {
        // Solves x + x/4 + 4 MiB <= 2H/5 for x, the arena's sizing.
        ((heapBytes / 5 * 2 - 4L * 1024 * 1024) * 4 / 5)
            .coerceIn(0L, 160L * 1024 * 1024)
    }
