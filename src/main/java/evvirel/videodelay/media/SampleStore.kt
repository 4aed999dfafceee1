package evvirel.videodelay.media

import evvirel.videodelay.domain.AppendResult
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleIndex
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.Slot
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import kotlin.math.min

/**
 * The delay line's sample storage: a `SampleIndex` for order and bounds, one
 * direct buffer arena for the bytes.
 *
 * Each sample's bytes live in the arena as one contiguous run, wrapping at
 * its end, and are freed oldest first as the index evicts.
 */
class SampleStore<F>(budget: RingBudget = RingBudget.standard) {
    data class Counters(val encoded: Long, val dropped: Long, val underruns: Long, val overruns: Long)

    /** Out-parameters of [step]. */
    class Step {
        var meta: SampleMeta? = null
        var next: Slot? = null
    }

    private val lock = ReentrantLock()

    private var index = SampleIndex(budget)
    /**
     * storageIndex masks with this, so it relies on a power-of-two capacity, e.g. capacity 8 maps
     * sequence 13 to slot 5.
     */
    private var mask = budget.capacity - 1
    private var offsets = IntArray(slots(budget))
    /**
     * -1 marks a slot with no bytes in the arena: empty, refused, overrun or freed.
     */
    private var lengths = IntArray(slots(budget)) { -1 }
    private var arena = ByteBuffer.allocateDirect(arenaBytes(budget))
    /**
     * Reads and writes each move their own position and limit, never the arena's.
     */
    private var writeView = arena.duplicate()
    private var readView = arena.duplicate()
    private var head = 0
    private var tail = 0
    /**
     * head equals tail both when empty and when full, so used tells them apart.
     */
    private var used = 0

    private val formats = HashMap<UInt, F>()
    private var epoch = 0u

    private var encodedFrames = 0L
    private var droppedFrames = 0L
    private var feedUnderruns = 0L
    private var overruns = 0L

    val arenaCapacity: Int get() = lock.withLock { arena.capacity() }

    /** Starts clean under [budget]; epochs and counters carry on. */
    fun reset(budget: RingBudget) {
        lock.withLock {
            index = SampleIndex(budget)
            mask = budget.capacity - 1
            // The arrays are reallocated only when the slot count changes; lengths are reset
            // either way.
            if (slots(budget) != offsets.size) {
                offsets = IntArray(slots(budget))
                lengths = IntArray(slots(budget))
            }
            lengths.fill(-1)
            // The arena is kept when its size does not change.
            arenaBytes(budget).let { wanted ->
                if (wanted != arena.capacity()) {
                    // Drop the old arena before allocating the new one.
                    arena = EMPTY
                    // The views duplicate the old arena too, so they must let go of it as well.
                    writeView = EMPTY
                    readView = EMPTY
                    arena = ByteBuffer.allocateDirect(wanted)
                    writeView = arena.duplicate()
                    readView = arena.duplicate()
                }
            }
            head = 0
            tail = 0
            used = 0
            // Formats are cleared but the epoch is not, so an epoch never repeats across resets.
            formats.clear()
        }
    }

    /** Registers a new stream's format under the next epoch. */
    fun beginEpoch(format: F): UInt =
        lock.withLock {
            epoch += 1u
            formats[epoch] = format
            epoch
        }

    /**
     * Appends one encoded sample to both sides at once. The index may refuse
     * it; a sample the arena has no room for is counted as an overrun.
     */
    fun append(frame: ByteBuffer, meta: SampleMeta): Boolean =
        lock.withLock {
            val bytes = frame.remaining()
            require(meta.byteCount == bytes) { "meta says ${meta.byteCount} bytes, the frame has $bytes" }
            val result = index.append(meta)
            // Counted even when the index refuses the sample or the arena overruns.
            encodedFrames++
            for (evicted in result.evictedLower until result.evictedUpper) release(evicted)
            // Slots evicted above have already freed their bytes, so the room check below sees
            // that space.
            if (!index.contains(result.appended)) {
                false
            } else {
                val at = storageIndex(result.appended.sequence)
                // Free bytes run contiguously from head around to tail, so total free space is
                // enough even when the write wraps.
                if (bytes > arena.capacity() - used) {
                    overruns++
                    lengths[at] = -1
                    false
                } else {
                    write(frame, bytes)
                    // The sample starts at head as it was before advancing.
                    offsets[at] = head
                    lengths[at] = bytes
                    head = advance(head, bytes)
                    used += bytes
                    true
                }
            }
        }

    fun noteDroppedFrame() {
        lock.withLock { droppedFrames++ }
    }

    /** A feed found the decoder behind the source and had to wait. */
    fun noteFeedUnderrun() {
        lock.withLock { feedUnderruns++ }
    }

    fun removeAll() =
        lock.withLock {
            for (evicted in index.removeAll()) release(evicted)
            head = 0
            tail = 0
            used = 0
        }

    /**
     * Copies a sample's bytes out at its slot, or -1 when it is out of the
     * window or a hole. Throws when [into] cannot hold them.
     */
    fun read(slot: Slot, into: ByteBuffer): Int = lock.withLock { copyOut(slot, into) }

    /** Runs `body` against the index with the store locked. */
    fun <T> withIndex(body: (SampleIndex) -> T): T = lock.withLock { body(index) }

    /**
     * [at]'s meta, its bytes and the slot after it, read under one lock so a
     * frame evicted in between cannot split them.
     */
    fun step(at: Slot, into: ByteBuffer, out: Step): Boolean =
        lock.withLock {
            // Each early return leaves out untouched.
            val meta = index.meta(at) ?: return false
            if (lengths[storageIndex(at.sequence)] < 0) return false
            if (copyOut(at, into) < 0) return false
            out.meta = meta
            out.next = index.slot(at)
            true
        }

    fun format(epoch: UInt): F? = lock.withLock { formats[epoch] }

    fun counters(): Counters =
        lock.withLock { Counters(encodedFrames, droppedFrames, feedUnderruns, overruns) }

    private fun storageIndex(sequence: Long): Int = (sequence and mask).toInt()

    /**
     * Summed as Long so a large head plus length cannot overflow; e.g. capacity 100, head 90, 20
     * bytes gives 10.
     */
    private fun advance(from: Int, by: Int): Int = ((from.toLong() + by) % arena.capacity()).toInt()

    /** Frees the arena bytes of [slot], which must be the oldest live one. */
    private fun release(slot: Long) {
        val at = storageIndex(slot)
        val length = lengths[at]
        // Holes and refused samples hold no arena bytes.
        if (length < 0) return
        // Bytes are freed strictly oldest first; anything else throws.
        check(offsets[at] == tail) { "the ring evicted out of order" }
        tail = advance(tail, length)
        used -= length
        lengths[at] = -1
        // Back at 0 when empty, so the next sample starts unwrapped.
        if (used == 0) {
            head = 0
            tail = 0
        }
    }

    private fun write(frame: ByteBuffer, length: Int) {
        val from = frame.position()
        val end = frame.limit()
        val first = min(length, arena.capacity() - head)
        // Split at the arena end, e.g. capacity 100, head 90, 25 bytes: 10 at 90, then 15 at 0.
        writeView.window(head, head + first)
        frame.limit(from + first)
        writeView.put(frame)
        if (first < length) {
            writeView.window(0, length - first)
            frame.limit(end)
            writeView.put(frame)
        }
        // Puts the frame's position and limit back, so the caller sees it unconsumed.
        frame.window(from, end)
    }

    private fun copyOut(slot: Slot, into: ByteBuffer): Int {
        if (!index.contains(slot)) return -1
        val at = storageIndex(slot.sequence)
        val length = lengths[at]
        if (length < 0) return -1
        // Checked before copying so a too-small buffer is never partly filled.
        require(into.remaining() >= length) { "a frame of $length bytes does not fit in ${into.remaining()}" }
        val start = offsets[at]
        val first = min(length, arena.capacity() - start)
        readView.window(start, start + first)
        into.put(readView)
        if (first < length) {
            readView.window(0, length - first)
            into.put(readView)
        }
        return length
    }

    companion object {
        private val EMPTY: ByteBuffer = ByteBuffer.allocateDirect(0)

        private fun slots(budget: RingBudget): Int {
            // Int.MAX_VALUE - 8 keeps the arrays under the usual JVM array size limit.
            require(budget.capacity <= Int.MAX_VALUE - 8) { "a ring of ${budget.capacity} slots cannot be allocated" }
            return budget.capacity.toInt()
        }

        /** The byte cap plus a quarter and 4 MiB of slack. */
        fun arenaBytes(budget: RingBudget): Int {
            val base = budget.maxBytes.coerceIn(0, Int.MAX_VALUE.toLong()) // keeps the sum from overflowing
            // E.g. a 64 MiB cap gives 64 + 16 + 4 = 84 MiB.
            val wanted = base + base / 4 + 4L * 1024 * 1024
            // A ByteBuffer's capacity is an Int, so the sum is capped just below Int.MAX_VALUE.
            return wanted.coerceAtMost((Int.MAX_VALUE - 8).toLong()).toInt()
        }

        private fun Buffer.window(start: Int, end: Int) {
            limit(end)
            position(start)
        }
    }
}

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
