package evvirel.videodelay.media

import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipError
import evvirel.videodelay.domain.ClipFailure
import evvirel.videodelay.domain.ClipRef
import evvirel.videodelay.domain.ClipStart
import evvirel.videodelay.domain.ClipWriterPort
import evvirel.videodelay.domain.DropPolicy
import evvirel.videodelay.domain.ErrorReport
import evvirel.videodelay.domain.PresentationPolicy
import evvirel.videodelay.domain.RecordWindow
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.Slot
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.domain.TruncationReason

import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Writes a take from the sample ring into an MP4 file.
 *
 * [begin] opens the sink at a keyframe at or before the requested start; collection then runs on a background-thread
 * timer every [interval] milliseconds, or through explicit [sweepNow] calls. [end] drains up to the requested bound and
 * finishes the file, or discards it when the take is shorter than the requested minimum.
 *
 * **Failure is never silent.** A failure in the write path is recorded on the take (and the collect loop returns on
 * it); [end] then reports it as a [ClipError].
 *
 * @param follow `presentation` jumps to the newest keyframe when the take drifts behind the clock; `capture` never
 *               skips samples.
 */
class ClipRecorder(
    private val store: SampleStore<ParameterSets>,
    private val clock: () -> Ticks?,
    private val angle: () -> Int,
    private val follow: Follow = Follow.presentation,
    private val files: ScratchFiles,
    private val sinks: (File) -> ClipSink,
    private val sound: TakeSound? = null,
    private val note: (String) -> Unit = {},
    /**
     * Milliseconds between timed collections; `null` means no timer, and [end] collects the whole take once.
     */
    private val interval: Long? = INTERVAL_MILLIS,
) : ClipWriterPort {

    enum class Follow {
        presentation,
        capture
    }

    /** What the last finished take wrote: its first pts, every frame's pts and keyframe flag, and the file. */
    class Written(
        val first: Ticks,
        val pts: LongArray,
        val sync: BooleanArray,
        val file: File,
    )

    /** Mutable state of one take. */
    private class Run(val file: File, val sink: ClipSink, val epoch: UInt, val degrees: Int) {
        var timer: ScheduledFuture<*>? = null
        var cursor: Slot? = null
        var lastPTS: Ticks? = null
        var lastAppendedPTS: Ticks? = null
        var firstPTS: Ticks? = null
        var started = false
        var truncated: TruncationReason? = null
        var failure: ClipFailure? = null
        var failureDetail: String? = null
        var openedAt: Ticks? = null
        var caughtUp = false

        /** Appended-sample memory for failure reports. */
        val recent = ArrayDeque<String>()

        /** Pts and keyframe flag of every appended sample; both arrays double when full. */
        var pts = LongArray(1024)
        var sync = BooleanArray(1024)
        var count = 0

        fun remember(meta: SampleMeta, micros: Long, bytes: Int) {
            recent += "sample: pts ${meta.pts.value} ns, file $micros us, $bytes bytes, keyframe ${meta.isSync}"
            // Only the last four appended samples are kept for the failure text.
            if (recent.size > 4) recent.removeFirst()
            // Arrays start at 1024 entries and double, e.g. the 1025th sample grows them to 2048.
            if (count == pts.size) {
                pts = pts.copyOf(count * 2)
                sync = sync.copyOf(count * 2)
            }
            pts[count] = meta.pts.value
            sync[count] = meta.isSync
            count++
        }
    }

    private val executor: ScheduledExecutorService =
        Executors.newSingleThreadScheduledExecutor { task -> // slightly below normal priority
            Thread(task, "videodelay.record").apply { priority = Thread.NORM_PRIORITY - 1 }
        }

    /** Guards [run]. */
    private val lock = Any()

    private var run: Run? = null

    /** What the last finished take wrote. */
    @Volatile
    var lastWritten: Written? = null
        private set

    // One reused 1 MiB direct buffer holds each sample's bytes; read replaces it when a sample is
    // larger.
    private var buffer: ByteBuffer = ByteBuffer.allocateDirect(1 shl 20)
    private val step = SampleStore.Step() // reused for every sample

    override fun begin(start: ClipStart) {
        if (synchronized(lock) { run } != null) {
            throw ClipError(ClipFailure.writeFailed, "begin: a take is already being written.")
        }
        val now = clock() ?: throw ClipError(ClipFailure.nothingBuffered, "begin: the camera has produced no frame yet.")
        val target = when (start) {
            ClipStart.now -> now
            is ClipStart.from -> start.at
        }
        val plan = store.withIndex { RecordWindow.start(it, target, now) }
            ?: throw ClipError(ClipFailure.nothingBuffered, "begin: no keyframe in the ring at or before the requested start.")
        val format = store.format(plan.formatEpoch)
            ?: throw ClipError(ClipFailure.nothingBuffered, "begin: no format description for epoch ${plan.formatEpoch}.")
        val file = files.newTake("mp4")
        // Normalises into 0 until 360, e.g. -90 gives 270 and 450 gives 90.
        val degrees = Math.floorMod(angle(), 360)
        val sink = try {
            sinks(file).also { it.open(format, degrees) }
        } catch (e: Exception) {
            // A failed open leaves no scratch file behind.
            file.delete()
            throw ClipError(
                ClipFailure.writeFailed,
                "begin: the muxer could not be opened.\n${ErrorReport.describe(e)}\n$format",
            )
        }
        // Keep sound from one second before the take's first frame.
        store.withIndex { it.meta(plan.first) }?.let { sound?.hold(it.pts - TickSpan.seconds(1.0)) }
        val run = Run(file, sink, plan.formatEpoch, degrees).apply {
            cursor = plan.first
            truncated = plan.truncated
            if (start is ClipStart.from) openedAt = start.at
        }
        synchronized(lock) { this.run = run }
        note("begin ok, follow $follow, rotation $degrees")
        // Arming runs on the recorder thread, so run.timer is only written there.
        executor.execute { arm(run) }
    }

    /** Starts the collection timer, if an interval is set. */
    private fun arm(run: Run) {
        val interval = interval ?: return // no timer: end() does the (single) collect
        // Zero initial delay: the first collect runs as soon as the take is armed.
        run.timer = executor.scheduleWithFixedDelay({ collect(run) }, 0, interval, TimeUnit.MILLISECONDS)
    }

    /** Collects the current take once on the recorder thread and waits for it. */
    fun sweepNow() {
        val run = synchronized(lock) { run } ?: return
        // Blocks the caller until the collect finishes; a throw inside it surfaces from get() as
        // an ExecutionException.
        executor.submit { collect(run) }.get()
    }

    @Suppress("CyclomaticComplexMethod") // the drain's states (drift, feed-gate end, format-change truncation, copy failure) are one loop's concern
    private fun collect(run: Run, limit: Ticks? = null, draining: Boolean = false) {
        if (run.failure != null) return // terminal: nothing more is written after a failure
        val now = clock() ?: return
        val lastPTS = run.lastPTS
        // The drift jump applies only after the take has once caught up and never during the final
        // drain (draining, for either ClipEnd), so a backlog from an earlier start is still written in full.
        if (follow == Follow.presentation && !draining && run.caughtUp && lastPTS != null && DropPolicy.hasDrifted(lastPTS, now)) {
            run.cursor = store.withIndex { it.syncSlot(now) }
            run.truncated = run.truncated ?: TruncationReason.skippedForDrift
        }
        var slot = run.cursor ?: return
        while (true) {
            val meta = store.withIndex { it.meta(slot) }
            if (meta == null) { run.caughtUp = true; return } // nothing newer yet
            // The limit is inclusive: a sample exactly at it is still written.
            if (limit != null && meta.pts > limit) { run.caughtUp = true; return } // the requested end of the take
            // Ask the feed gate whether this sample is due yet.
            val ahead = store.withIndex { PresentationPolicy.feed(it, slot, Ticks.zero, now, TickSpan.zero) }
            if (ahead == null) { run.caughtUp = true; return } // not due yet
            // A format epoch change ends the take, since the sink was opened with the take's
            // format; the null cursor makes every later collect return at once.
            if (meta.formatEpoch != run.epoch) { run.truncated = TruncationReason.formatChangedMidWindow; run.cursor = null; return }
            if (!read(slot, meta)) { run.caughtUp = true; return } // reclaimed mid-copy
            // The first read sample fixes the take's origin even if RecordWindow.accepts then
            // rejects it.
            if (!run.started) { run.firstPTS = meta.pts; run.started = true }
            if (RecordWindow.accepts(meta.pts, run.firstPTS, run.lastAppendedPTS)) {
                // File timestamps are relative to the first read sample, so the file starts at
                // zero.
                val micros = MuxerTiming.micros(meta.pts, run.firstPTS!!)
                val payload = buffer.remaining() // taken before the write consumes the buffer
                try {
                    run.sink.write(buffer, micros, meta.isSync)
                } catch (e: Exception) {
                    fail(run, "the muxer refused a sample.\n${ErrorReport.describe(e)}", meta)
                    return
                }
                run.remember(meta, micros, payload)
                // Without a stored duration, use the gap from the previously appended sample.
                val lastAppendedPTS = run.lastAppendedPTS
                val duration = when {
                    meta.duration > TickSpan.zero -> meta.duration
                    lastAppendedPTS != null -> meta.pts - lastAppendedPTS
                    else -> TickSpan.zero
                }
                run.lastAppendedPTS = meta.pts
                run.lastPTS = meta.pts + duration
            }
            // With no newer slot, the cursor stays on this already-read slot and the next collect
            // resumes from it.
            slot = store.withIndex { it.slot(slot) } ?: run.let { it.cursor = slot; it.caughtUp = true; return }
            run.cursor = slot
        }
    }

    private fun read(slot: Slot, meta: SampleMeta): Boolean {
        // Grows to the next power of two above the sample, e.g. 1,500,000 bytes gives 2,097,152;
        // the buffer never shrinks.
        if (meta.byteCount > buffer.capacity()) buffer = ByteBuffer.allocateDirect(Integer.highestOneBit(meta.byteCount.toInt()) shl 1)
        buffer.clear()
        if (!store.step(slot, buffer, step)) return false
        buffer.flip()
        return true
    }

    private fun fail(run: Run, what: String, meta: SampleMeta?) {
        run.failure = ClipFailure.writeFailed
        val lines = buildList {
            add("collect: $what")
            add(run.sink.describe())
            add("rotation ${run.degrees}")
            run.recent.mapTo(this) { "appended $it" }
            add("file: ${if (run.file.exists()) "${run.file.length()} bytes" else "missing"}")
            // Megabytes here are 1,000,000 bytes.
            add("free space: ${run.file.parentFile?.usableSpace?.div(1_000_000) ?: "?"} MB")
            meta?.let {
                add(
                    "sample: pts ${it.pts.failSeconds()}, duration ${it.duration.seconds}s, " +
                        "keyframe ${it.isSync}, epoch ${it.formatEpoch} (take epoch ${run.epoch})",
                )
            }
            add("take: first ${run.firstPTS.failSeconds()}, last ${run.lastPTS.failSeconds()}")
        }
        run.failureDetail = lines.joinToString("\n")
        note("failed. ${lines.joinToString(" | ")}")
    }

    // MARK: Ending

    override suspend fun end(at: ClipEnd, discardingShorterThan: TickSpan): ClipRef? {
        // The take is detached under the lock, so a second end throws and sweepNow finds nothing,
        // while the drain below continues on the detached take.
        val run = synchronized(lock) { this.run.also { this.run = null } }
            ?: throw ClipError(ClipFailure.nothingBuffered, "end: no take was being written.")
        return try {
            close(run, at, discardingShorterThan)
        } catch (cancelled: CancellationException) {
            // Cancelled while ending: stop the timer and abandon the sink.
            executor.execute { run.timer?.cancel(false); run.timer = null; run.sink.cancel() }
            throw cancelled
        } finally { // the held sound is released however the take ends
            sound?.release()
        }
    }

    private suspend fun close(run: Run, at: ClipEnd, minimum: TickSpan): ClipRef? {
        val limit = (at as? ClipEnd.at)?.at
        // Used only to report elapsed milliseconds in notes.
        val ending = System.nanoTime()
        // The drain runs on the recorder thread so it cannot race a live timer tick. Timer-driven takes may have collected most
        // frames already.
        onRecorder {
            collect(run, limit, draining = true)
            // The timer is cancelled in the same recorder-thread task as the drain, so no timer
            // tick runs between them.
            run.timer?.cancel(false)
            run.timer = null
        }
        note("end: drained in ${(System.nanoTime() - ending) / 1_000_000} ms, started ${run.started}, failure ${run.failure}")
        val firstPTS = run.firstPTS
        val lastPTS = run.lastPTS
        // A failed take skips the minimum check so its failure is thrown instead of being dropped
        // as too short.
        if (minimum > TickSpan.zero && run.failure == null) {
            // The length includes the last frame's duration, e.g. first 0 s, last pts 0.967 s with
            // 0.033 s duration gives 1.0 s.
            val written = if (firstPTS != null && lastPTS != null) lastPTS - firstPTS else TickSpan.zero
            if (written < minimum) {
                note("end: discarded, ${written.seconds}s under the minimum")
                onRecorder { run.sink.cancel() }
                return null
            }
        }
        // lastPTS is the last appended pts plus its duration. A lone first sample without a stored
        // duration gives lastPTS == firstPTS, so it counts as fewer than two frames.
        if (run.failure != null || !run.started || firstPTS == null || lastPTS == null || lastPTS <= firstPTS) {
            note("end: nothing written, started ${run.started}")
            onRecorder { run.sink.cancel() }
            throw failureOf(run)
        }
        try {
            onRecorder { run.sink.finish() }
        } catch (e: Exception) {
            onRecorder { run.sink.cancel() }
            // Low free space on the take's volume marks the failure as a full disk.
            val full = (run.file.parentFile?.usableSpace ?: Long.MAX_VALUE) < LOW_SPACE_BYTES
            throw ClipError(if (full) ClipFailure.outOfSpace else ClipFailure.writeFailed, "end: the muxer did not finish.\n${ErrorReport.describe(e)}\n${run.sink.describe()}")
        }
        note("end: closed in ${(System.nanoTime() - ending) / 1_000_000} ms, ${run.count} frames")
        // copyOf(count) trims the arrays' spare capacity to the appended frames.
        lastWritten = Written(firstPTS, run.pts.copyOf(run.count), run.sync.copyOf(run.count), run.file)
        // Sound from the first frame to half a second past the last, written beside the clip.
        sound?.let { s ->
            s.extract(firstPTS, lastPTS + TickSpan.seconds(0.5))?.let { SoundSidecar.write(it.samples, it.rate, run.file) }
        }
        return ClipRef(
            url = FileUrls.of(run.file),
            duration = (lastPTS - firstPTS).seconds,
            truncated = run.truncated,
            openedAt = run.openedAt?.let { Ticks((it - firstPTS).value.coerceAtLeast(0)) },
        )
    }

    private fun failureOf(run: Run): ClipError = run.failure?.let { ClipError(it, run.failureDetail ?: "end: $it.") }
        ?: ClipError(
            ClipFailure.nothingBuffered,
            if (run.started) {
                "end: fewer than two frames were written."
            } else {
                "end: no frame reached the muxer. The ring may have had nothing newer than the start."
            },
        )

    internal fun awaitIdle() {
        executor.submit { }.get()
    }

    // Exceptions from body resume the caller with them; cancelling the caller does not stop a body
    // already queued.
    private suspend fun onRecorder(body: () -> Unit) = suspendCancellableCoroutine<Unit> { cont ->
        executor.execute {
            cont.resumeWith(runCatching { body() })
        }
    }

    fun release() {
        // Queued tasks still run. With the executor's default policy, the periodic collect is not
        // run again after shutdown.
        executor.shutdown()
    }

    companion object {
        const val INTERVAL_MILLIS = 250L

        /** A failed finish counts as a full disk when the volume has less than this free ([end]). */
        private const val LOW_SPACE_BYTES = 50_000_000L
    }

    /**
     * `%.6f` seconds for failure text; `none` for a frame that never arrived.
     */
    private fun Ticks?.failSeconds(): String = this?.let { "%.6fs".format(it.value / 1_000_000_000.0) } ?: "none"
}
