package evvirel.videodelay.media

import evvirel.videodelay.domain.AssembledFrame
import evvirel.videodelay.domain.EmplacementID
import evvirel.videodelay.domain.FragmentPlacement
import evvirel.videodelay.domain.FrameAssemblyIndex
import evvirel.videodelay.domain.GOPGate
import evvirel.videodelay.domain.LinkStatsWindow
import evvirel.videodelay.domain.MediaDatagramHeader
import evvirel.videodelay.domain.MediaFramingLimits
import evvirel.videodelay.domain.Ticks
import java.nio.ByteBuffer

/**
 * The receive path from validated datagrams to decode: reassembly, the gate,
 * and the bounded pools, under one lock per source.
 */
internal class FrameReassembly(
    limits: MediaFramingLimits = MediaFramingLimits.standard,
    private val deliver: Delivery,
) {
    /** Receives each frame the gate admits, with its bytes. */
    fun interface Delivery {
        fun frame(emplacement: EmplacementID, frame: AssembledFrame, bytes: ByteBuffer)
    }

    private class Feed(limits: MediaFramingLimits) {
        val index = FrameAssemblyIndex(limits)
        val pool = FragmentPool(limits)
        val gate = GOPGate()
        val stats = LinkStatsWindow()
        var lastFrameAt: Ticks? = null

        /** The last completed frame's extended sequence, for counting skipped frames. */
        var lastCompleted: ULong? = null
    }

    /**
     * One feed per source, built up front, so getValue finds every listed case and each feed is
     * its own lock.
     */
    private val feeds = EmplacementID.allCases.associateWith { Feed(limits) }

    /** Count one datagram refused before it reached reassembly. */
    fun refused(emplacement: EmplacementID, now: Ticks) {
        val feed = feeds.getValue(emplacement)
        synchronized(feed) {
            // floorDiv buckets ticks into whole seconds, rounding down: 2_500_000_000 ns is second
            // 2, and -1 ns is second -1.
            feed.stats.note(second = now.nanoseconds.floorDiv(1_000_000_000L), refusedDatagrams = 1)
        }
    }

    fun record(
        emplacement: EmplacementID,
        header: MediaDatagramHeader,
        plaintext: ByteArray,
        now: Ticks,
        from: Int = 0,
        length: Int = plaintext.size - from,
    ) {
        val feed = feeds.getValue(emplacement)
        val second = now.nanoseconds.floorDiv(1_000_000_000L)
        // Bytes on the wire: the payload plus its fixed framing overhead.
        val wireBytes = 29L + length + 16 + 4L

        synchronized(feed) {
            val placement = feed.index.place(header, length)
            val opened = placement.opened

            // A frame whose lease cannot be claimed is dropped here.
            if (opened != null && !feed.pool.claim(placement.entry, opened)) return

            when (val outcome = placement.outcome) {
                is FragmentPlacement.Outcome.rejected -> {
                    feed.stats.note(second = second, wireBytes = wireBytes, refusedDatagrams = 1)
                    noteLosses(feed, second)
                }
                FragmentPlacement.Outcome.accepted -> {
                    feed.pool.write(placement.entry, placement.offset, plaintext, from, length)
                    feed.stats.note(second = second, wireBytes = wireBytes)
                    noteLosses(feed, second)
                }
                is FragmentPlacement.Outcome.completed -> {
                    feed.pool.write(placement.entry, placement.offset, plaintext, from, length)
                    feed.stats.note(second = second, wireBytes = wireBytes)
                    noteLosses(feed, second)
                    // Runs after the final write, so the grain holds the whole frame when it is
                    // taken.
                    completed(emplacement, feed, outcome.value, placement.entry, now, second)
                }
            }
        }
    }

    private fun completed(
        emplacement: EmplacementID,
        feed: Feed,
        frame: AssembledFrame,
        entry: Int,
        now: Ticks,
        second: Long,
    ) {
        val previous = feed.lastCompleted
        // E.g. previous 10 and now 14: sequences 11 to 13 count as 3 lost frames.
        if (previous != null && frame.extendedSequence > previous + 1uL) {
            // Sequences skipped between completed frames count as lost frames.
            val gap = frame.extendedSequence - previous - 1uL
            // Saturate rather than wrap into a negative count.
            val lost = if (gap > Long.MAX_VALUE.toULong()) Long.MAX_VALUE else gap.toLong()
            feed.stats.note(second = second, lost = lost)
        }
        feed.lastCompleted = frame.extendedSequence

        // The lease ends here whatever the verdict, so a refused frame
        // cannot strand its entry in the fixed pool.
        val verdict = feed.gate.admit(frame.extendedSequence, frame.isKeyframe)
        // Only a decode verdict hands the view on; any other verdict seals the lease and discards
        // the view.
        val bytes = if (verdict == GOPGate.Verdict.decode) feed.pool.take(entry) else null
        if (bytes == null) {
            feed.pool.take(entry)
            // Only a gate refusal counts as a lost frame.
            if (verdict != GOPGate.Verdict.decode) {
                feed.stats.note(second = second, lost = 1)
            }
            return
        }
        feed.stats.note(second = second, heldFrames = 1)
        feed.lastFrameAt = now
        // Called while holding the feed's lock. The buffer is the pool's reused view over the
        // grain, so its bytes change once the entry is claimed and written again.
        deliver.frame(emplacement, frame, bytes)
    }

    private fun noteLosses(feed: Feed, second: Long) {
        val losses = feed.index.takeLosses()
        // Only a positive fragment loss count is noted.
        if (losses.fragments > 0) feed.stats.note(second = second, lostDatagrams = losses.fragments)
    }

    /** Reset framing and gate state; the last frame time stays. */
    fun reset(emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)
        synchronized(feed) {
            // Stats and the last frame time survive a reset; close differs only by clearing the
            // last frame time.
            feed.index.reset()
            feed.pool.releaseAll()
            feed.gate.reset()
            feed.lastCompleted = null
        }
    }

    /** Release every lease and forget the feed's frame history. */
    fun close(emplacement: EmplacementID) {
        val feed = feeds.getValue(emplacement)
        synchronized(feed) {
            feed.index.reset()
            feed.pool.releaseAll()
            feed.gate.reset()
            feed.lastFrameAt = null
            feed.lastCompleted = null
        }
    }

    fun health(emplacement: EmplacementID, now: Ticks): Health {
        val feed = feeds.getValue(emplacement)
        val second = now.nanoseconds.floorDiv(1_000_000_000L)
        // Read under the feed's lock so the snapshot's fields come from one consistent state.
        return synchronized(feed) {
            Health(
                feed.stats.bitsPerSecond(second),
                feed.stats.lostFrames(second),
                feed.stats.lostDatagrams(second),
                feed.stats.refusedDatagrams(second),
                feed.lastFrameAt,
            )
        }
    }

    data class Health(
        val bitsPerSecond: Long = 0,
        val framesLost: Long = 0,
        val datagramsLost: Long = 0,
        val datagramsRefused: Long = 0,
        val lastFrame: Ticks? = null,
    )

    /** Pool grow events summed over every source: flat once warm
     *  ([FragmentPool.allocations]). */
    val poolAllocations: Long
        get() = feeds.values.sumOf { feed -> synchronized(feed) { feed.pool.allocations } }
}
