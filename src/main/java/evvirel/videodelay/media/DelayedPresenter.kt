package evvirel.videodelay.media

import evvirel.videodelay.domain.DropPolicy
import evvirel.videodelay.domain.FeedStep
import evvirel.videodelay.domain.PresentationPolicy
import evvirel.videodelay.domain.SampleIndex
import evvirel.videodelay.domain.SeekPlan
import evvirel.videodelay.domain.Slot
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks

/**
 * Renders recorded video at the output delay: each decoded frame is released at the
 * host time its pts falls on, measured from the [Anchor] set by the last seek.
 *
 * The presenter owns the one feeding cursor, the render schedule, and the codec
 * lifecycle: configure, queue, flush, resume. Decisions of what to queue, where to
 * (re)start, and whether the buffer is usable are [PresentationPolicy] or
 * [DropPolicy] calls against the [SampleStore]; this class relays the results to
 * the [PresentationDecoder] and the [PresentationHost].
 *
 * Input indices out of range or already owned, and every callback after [stop], are
 * ignored.
 */
class DelayedPresenter<F>(
    private val store: SampleStore<F>,
    private val decoder: PresentationDecoder<F>,
    private val host: PresentationHost,
    initialDelay: TickSpan,
    private val fixedLead: TickSpan? = null,
    private val releaseLead: TickSpan = defaultReleaseLead,
    private val epochMargin: TickSpan = defaultEpochMargin,
    private val retryDelay: TickSpan = defaultRetryDelay,
) {
    /** Invoked once per rendered frame. */
    @Volatile
    var observer: ReleaseObserver? = null

    private var delay = initialDelay
    private var cursor = NONE
    private var hideUntil = 0L
    private var heldAt = NONE
    private var retired = false

    // The decoder's current format epoch; -1 while none is configured.
    private var configuredEpoch = -1L
    private var awaitingFlush = false
    private var flushGeneration = 0L
    private var feedWake = NONE

    // Read from other threads.
    @Volatile
    private var anchor: Anchor? = null
    @Volatile
    private var ready = false
    @Volatile
    private var startQueued = false

    // Input buffer indices handed over by the decoder and not yet filled.
    private val inputs = IntArray(MAX_SLOTS)
    private var inputHead = 0
    private var inputCount = 0
    private val owned = BooleanArray(MAX_SLOTS)

    // Frames queued but not yet rendered, keyed by the pts the codec echoes back.
    private val flightPts = LongArray(MAX_IN_FLIGHT)
    private val flightShown = BooleanArray(MAX_IN_FLIGHT)
    private var flightHead = 0
    private var flightCount = 0

    // Frames the codec has handed back, waiting for their instant on the timebase.
    private val pendingIndex = IntArray(MAX_IN_FLIGHT)
    private val pendingPts = LongArray(MAX_IN_FLIGHT)
    private var pendingHead = 0
    private var pendingCount = 0

    @Volatile
    private var seeks = 0L
    @Volatile
    private var fed = 0L
    @Volatile
    private var rendered = 0L
    @Volatile
    private var hidden = 0L
    @Volatile
    private var late = 0L
    @Volatile
    private var droppedLate = 0L
    @Volatile
    private var lostInDecoder = 0L
    @Volatile
    private var staleCallbacks = 0L
    @Volatile
    private var flushes = 0L
    @Volatile
    private var configures = 0L
    @Volatile
    private var decoderFailures = 0L
    @Volatile
    private var underruns = 0L
    @Volatile
    private var inBandFormats = 0L
    @Volatile
    private var skipped = 0L

    // The slot that last failed to go in and how often in a row; after
    // [maxLostRepeats] tries the cursor moves on to the next keyframe.
    private var lostSlot = NONE
    private var lostRepeats = 0
    private val step = SampleStore.Step()

    private val serviceTask = Runnable { service() }
    private val startTask = Runnable {
        startQueued = false
        // Bounded by heldAt, so a restart after an underrun does not replay what was already fed.
        if (!ready && !retired) reseek(heldAt)
    }
    private val retryTask = Runnable {
        if (!ready && !retired) reseek(NONE)
    }

    // Query instances reused across every pipeline step, so the hot path does not
    // allocate.
    private val seekQuery = object : (SampleIndex) -> SeekPlan {
        var notBefore = NONE
        override fun invoke(index: SampleIndex): SeekPlan {
            val newest = index.newestPTS ?: return SeekPlan.notReady
            // The target is the newest pts minus the delay. A set notBefore keeps the seek from
            // landing earlier than a held point.
            return PresentationPolicy.seek(index, newest - delay, if (notBefore == NONE) null else Ticks(notBefore))
        }
    }
    private val feedQuery = object : (SampleIndex) -> Boolean {
        var slot = NONE
        var now = 0L
        var feedStep: FeedStep? = null
        var pts = 0L
        var epoch = 0L
        var bytes = 0L
        var isSync = false
        override fun invoke(index: SampleIndex): Boolean {
            val meta = index.meta(Slot(slot)) ?: return false
            pts = meta.pts.value
            // Masked to 0..0xFFFF_FFFF, so an epoch can never equal the -1 of "none configured"
            // and survives the toUInt() round trip to the store.
            epoch = meta.formatEpoch.toLong() and 0xFFFF_FFFFL
            bytes = meta.byteCount.toLong()
            isSync = meta.isSync
            feedStep = PresentationPolicy.feed(index, Slot(slot), Ticks(hideUntil), Ticks(now), lead)
            return true
        }
    }
    private val recoveryQuery = object : (SampleIndex) -> Int {
        var slot = NONE
        var now = 0L
        override fun invoke(index: SampleIndex): Int {
            val meta = index.meta(Slot(slot)) ?: return GONE
            // Frames before hideUntil are decoded only to be hidden, so being late for them needs
            // no recovery.
            if (meta.pts.value < hideUntil) return FINE
            val step = DropPolicy.recovery(index, meta.pts, Ticks(now))
            return if (step != null) BEHIND else FINE
        }
    }
    private val nextSyncQuery = NextSyncQuery()
    private val newestQuery = NewestQuery()

    private val lead: TickSpan
        get() = fixedLead ?: PresentationPolicy.lead(delay)

    /** Move the output delay. Re-seeks at once, so the change is visible. */
    fun setDelay(delay: TickSpan) {
        if (retired) return
        this.delay = delay
        // A new delay must be free to seek backwards, so the held bound is dropped.
        heldAt = NONE
        reseek(NONE)
    }

    /** Start presenting; the first seek is posted to the host. */
    fun startIfNeeded() {
        if (ready || startQueued) return
        startQueued = true
        host.post(startTask)
    }

    /** Stop and release the codec. Safe to call twice. */
    fun stop() {
        if (retired) return
        retired = true
        ready = false
        anchor = null
        cursor = NONE
        host.cancel(serviceTask)
        host.cancel(retryTask)
        clearQueues()
        decoder.release()
    }

    /** Any thread. */
    fun isPresenting(): Boolean = ready

    /** Any thread; null while not presenting. */
    fun presentationTicks(): Ticks? {
        if (!ready) return null
        val a = anchor ?: return null
        return Ticks(a.timebaseAt + (host.now().value - a.startedAt))
    }

    /** Any thread; a racy sample of the counters. */
    fun counters(): Counters = Counters(
        seeks = seeks, fed = fed, rendered = rendered, hidden = hidden,
        late = late, droppedLate = droppedLate, lostInDecoder = lostInDecoder,
        staleCallbacks = staleCallbacks, flushes = flushes, configures = configures,
        decoderFailures = decoderFailures, underruns = underruns,
        inBandFormats = inBandFormats, skipped = skipped,
    )

    fun inputAvailable(index: Int) {
        if (retired) return
        if (awaitingFlush) {
            staleCallbacks++
            return
        }
        // A duplicate index would otherwise sit in the ring twice and be filled twice.
        if (index !in 0 until MAX_SLOTS || owned[index]) return
        owned[index] = true
        inputs[(inputHead + inputCount) % MAX_SLOTS] = index
        inputCount++
        service()
    }

    /** [presentationTimeUs] is the only identity the codec echoes. */
    fun outputAvailable(index: Int, presentationTimeUs: Long) {
        if (retired) return
        if (awaitingFlush) {
            staleCallbacks++
            return
        }
        // The codec carries microseconds and the timebase nanoseconds.
        val presentationNs = presentationTimeUs * 1000
        var pts = presentationNs
        var shown = presentationNs >= hideUntil

        // Callbacks arrive in decode order, so every frame older than this one lost its
        // own: pop until the timestamp matches, and whatever was in front is gone.
        while (flightCount > 0) {
            val front = flightPts[flightHead]
            // Rounds the same way as the queueing call does: a pts of -1500 ns gives -2 µs both
            // times, where plain division would give -1 and never match.
            val frontUs = Math.floorDiv(front, 1000L)
            // A front newer than the echo means this frame was never tracked, for example when the
            // flight ring was full. Leave the front in place and fall back to the echoed time.
            if (frontUs > presentationTimeUs) break
            val frontShown = flightShown[flightHead]
            flightHead = (flightHead + 1) % MAX_IN_FLIGHT
            flightCount--
            if (frontUs == presentationTimeUs) {
                pts = front
                shown = frontShown
                break
            }
            lostInDecoder++
        }

        // No anchor yet: there is no instant to render against.
        val a = anchor
        // Without room in the pending ring the frame is discarded, not rendered out of turn.
        if (shown && a != null && pendingCount < MAX_IN_FLIGHT) {
            val at = (pendingHead + pendingCount) % MAX_IN_FLIGHT
            pendingIndex[at] = index
            pendingPts[at] = pts
            pendingCount++
            service()
        } else {
            if (!shown) hidden++
            decoder.discard(index)
        }
    }

    fun decoderFailed() {
        if (retired) return
        decoderFailures++
        configuredEpoch = -1L
        // No flush can come: drop back to created so reseek does not wait for one.
        awaitingFlush = false
        flushGeneration++
        clearQueues()
        reseek(NONE)
    }

    private fun reseek(notBefore: Long) {
        if (retired) return
        seekQuery.notBefore = notBefore
        when (val plan = store.withIndex(seekQuery)) {
            SeekPlan.notReady -> {
                // Nothing to seek to yet: a seek bounded by [notBefore] keeps the
                // current state.
                if (notBefore != NONE) return
                flushDecoder()
                anchor = null
                ready = false
                cursor = NONE
                feedWake = NONE
                host.cancel(serviceTask)
            }
            is SeekPlan.start -> {
                flushDecoder()
                cursor = plan.from.value
                hideUntil = plan.hideUntil.value
                heldAt = NONE
                feedWake = NONE
                anchor = Anchor(timebaseAt = plan.timebaseAt.value, startedAt = host.now().value)
                ready = true
                seeks++
                service()
            }
        }
    }

    /** Stop feeding and remember [newest]; the next start seeks no earlier than it. */
    private fun hold(newest: Long) {
        cursor = NONE
        ready = false
        heldAt = newest
        feedWake = NONE
    }

    /**
     * Reset the codec. After a flush every token the codec still holds is dead:
     * indices are returnable but their meaning is over, so ownership means nothing
     * once [awaitingFlush] is set.
     */
    private fun flushDecoder() {
        clearQueues()
        // A codec that was never configured, or has failed, has nothing to flush.
        if (configuredEpoch < 0) return
        decoder.flush()
        flushes++
        awaitingFlush = true
        flushGeneration++
        val generation = flushGeneration
        host.post {
            // A later flush, a configure or a failure bumps the generation, so only the newest
            // resume runs.
            if (generation != flushGeneration || !awaitingFlush || retired) return@post
            awaitingFlush = false
            decoder.resume()
            service()
        }
    }

    /** (Re)build the codec for [epoch]. */
    private fun configure(epoch: Long): Boolean {
        clearQueues()
        // A fresh configure replaces any pending flush, and its resume must not fire on the new
        // codec.
        awaitingFlush = false
        flushGeneration++
        configures++
        val format = store.format(epoch.toUInt())
        val ok = format != null && decoder.configure(format)
        configuredEpoch = if (ok) epoch else -1L
        return ok
    }

    private fun clearQueues() {
        inputHead = 0
        inputCount = 0
        owned.fill(false)
        flightHead = 0
        flightCount = 0
        pendingHead = 0
        pendingCount = 0
    }

    private fun service() {
        if (retired) return
        pump()
        feed()
        scheduleWake()
    }

    private fun pump() {
        val a = anchor ?: return
        val now = host.now().value
        val ahead = releaseLead.value
        while (pendingCount > 0) {
            val index = pendingIndex[pendingHead]
            val pts = pendingPts[pendingHead]
            // Host time for a pts. With timebaseAt 10_000 ms and startedAt 500 ms, pts 10_040 ms
            // is due at 540 ms. A releaseLead of 30 ms releases it from 510 ms.
            val due = a.startedAt + (pts - a.timebaseAt)
            if (due - ahead > now) break
            pendingHead = (pendingHead + 1) % MAX_IN_FLIGHT
            pendingCount--

            // Behind schedule: the next frame is already due, so drop this one.
            if (pendingCount > 0) {
                val nextDue = a.startedAt + (pendingPts[pendingHead] - a.timebaseAt)
                if (nextDue <= now) {
                    droppedLate++
                    decoder.discard(index)
                    continue
                }
            }

            if (now > due) late++
            decoder.render(index, host.renderClock(Ticks(due)))
            rendered++
            observer?.released(Ticks(pts), Ticks(due), Ticks(now))
        }
    }

    private fun feed() {
        if (!ready || awaitingFlush || cursor == NONE) return
        val a = anchor ?: return
        val now = host.now().value
        // The current position on the timebase, the same value presentationTicks reports.
        val clock = a.timebaseAt + (now - a.startedAt)
        feedWake = NONE
        var slot = cursor
        var fedAnything = false
        var stuck = false
        while (slot != NONE) {
            val q = feedQuery
            q.slot = slot
            q.now = clock
            if (!store.withIndex(q)) {
                // Eviction passed the cursor: the recovery check below re-seeds, the
                // same deal a seek gets.
                break
            }

            val feed = q.feedStep
            if (feed == null) {
                // Not at its instant yet: remember when it is, so a codec that is
                // starved for work never sleeps through a frame we had ready.
                feedWake = a.startedAt + (q.pts - lead.value - a.timebaseAt)
                break
            }

            // A format change travels as a sample, but decoders take their formats
            // through configure: rebuild instead of queueing into a dead format.
            if (q.epoch != configuredEpoch) {
                // Try the new format in band first, only on a sync sample and only
                // with a configured decoder.
                val inBand = if (configuredEpoch >= 0 && q.isSync)
                    store.format(q.epoch.toUInt()) else null
                if (inBand == null || !decoder.accepts(inBand)) {
                    // Render what the current decoder still holds before rebuilding,
                    // but only while this sample is not yet due.
                    if (configuredEpoch >= 0 && pendingCount + flightCount > 0) {
                        // A margin above zero moves the rebuild that much earlier than the
                        // sample's due time.
                        val due = a.startedAt + (q.pts - a.timebaseAt) - epochMargin.value
                        if (due > now) {
                            feedWake = due
                            break
                        }
                    }
                    if (!configure(q.epoch)) return failedToBuild()
                    // Configure cleared the queues and the input indices, so new inputs must
                    // arrive first.
                    break // nothing of this epoch was fed; the next tick starts clean.
                }
                configuredEpoch = q.epoch
                inBandFormats++
            }

            if (inputCount == 0) break // a late input callback re-runs the step.
            val idx = inputs[inputHead]
            val buffer = decoder.input(idx)
            // The buffer may be missing, too small for the sample, or the copy may fail. Each
            // counts as one failed try at this slot.
            if (buffer == null || buffer.remaining().toLong() < q.bytes || !store.step(Slot(slot), buffer, step)) {
                // A sample that does not go in is retried, then skipped; re-seeding to
                // it loops.
                if (slot == lostSlot) lostRepeats++ else { lostSlot = slot; lostRepeats = 1 }
                // With maxLostRepeats 3, the first two failures re-seek and the third skips ahead.
                if (lostRepeats < maxLostRepeats) {
                    stuck = true
                    break
                }
                // Skip to the next keyframe and try again.
                val keyframe = nextSyncQuery.also { it.slot = slot }
                if (!store.withIndex(keyframe)) {
                    // 100 ms with the default retryDelay. A missing keyframe may still arrive.
                    feedWake = now + retryDelay.value / 5
                    break
                }
                // Counted as the distance in slot numbers.
                skipped += keyframe.found - slot
                slot = keyframe.found
                lostSlot = NONE
                lostRepeats = 0
                continue
            }

            inputHead = (inputHead + 1) % MAX_SLOTS
            inputCount--
            owned[idx] = false
            decoder.queue(idx, buffer.position(), Math.floorDiv(q.pts, 1000L), q.isSync)
            // When the ring is full the frame is queued untracked. Its echo then falls back to
            // hideUntil for visibility.
            if (flightCount < MAX_IN_FLIGHT) {
                val at = (flightHead + flightCount) % MAX_IN_FLIGHT
                flightPts[at] = q.pts
                flightShown[at] = feed.display
                flightCount++
            }
            fed++
            fedAnything = true
            slot = step.next?.value ?: NONE
        }
        cursor = slot

        // NONE means the newest stored sample was fed.
        if (cursor == NONE) {
            // Fed up to the newest sample: hold there until the next start, and
            // report the underrun.
            noteUnderrun()
            store.withIndex(newestQuery)
            hold(newestQuery.newest)
        } else {
            val q = recoveryQuery
            q.slot = cursor
            q.now = clock
            val state = store.withIndex(q)
            // An evicted cursor or a stuck sample always re-seeds. Being behind re-seeds only
            // after a pass that made progress.
            if (state == GONE || stuck) {
                noteUnderrun()
                reseek(NONE)
            } else if (fedAnything && state == BEHIND) {
                noteUnderrun()
                reseek(NONE)
            }
        }
    }

    /** Build failed: stop presenting and retry after [retryDelay]. */
    private fun failedToBuild() {
        decoderFailures++
        anchor = null
        ready = false
        cursor = NONE
        feedWake = NONE
        host.cancel(serviceTask)
        host.wakeAt(Ticks(host.now().value + retryDelay.value), retryTask)
    }

    private fun noteUnderrun() {
        underruns++
        store.noteFeedUnderrun()
    }

    private fun scheduleWake() {
        var due = NONE
        val a = anchor
        if (a != null && pendingCount > 0) {
            due = a.startedAt + (pendingPts[pendingHead] - a.timebaseAt) - releaseLead.value
        }
        // A feed wake matters only while presenting. After a hold, only pending renders keep the
        // timer.
        if (ready && feedWake != NONE && (due == NONE || feedWake < due)) {
            due = feedWake
        }
        // One service timer covers both render and feed. A new wake replaces the old one.
        if (due == NONE) host.cancel(serviceTask) else host.wakeAt(Ticks(due), serviceTask)
    }

    /** `timebaseAt` is the pts that is due at host time `startedAt`. */
    private class Anchor(val timebaseAt: Long, val startedAt: Long)

    data class Counters(
        val seeks: Long,
        val fed: Long,
        val rendered: Long,
        val hidden: Long,
        val late: Long,
        val droppedLate: Long,
        val lostInDecoder: Long,
        val staleCallbacks: Long,
        val flushes: Long,
        val configures: Long,
        val decoderFailures: Long,
        val underruns: Long,
        val inBandFormats: Long = 0,
        val skipped: Long = 0,
    )

    fun interface ReleaseObserver {
        /**
         * Called once per released frame: [pts] is the moment on the timebase,
         * [renderAt] the host time it is rendered for, [releasedAt] when it was
         * released.
         */
        fun released(pts: Ticks, renderAt: Ticks, releasedAt: Ticks)
    }

    companion object {
        // Sentinel for no slot and no time.
        private const val NONE = Long.MIN_VALUE

        private const val FINE = 0
        private const val BEHIND = 1
        private const val GONE = 2

        /** Input buffer indices the presenter tracks. */
        const val MAX_SLOTS = 256

        /** Frames tracked between queueing and rendering. */
        private const val MAX_IN_FLIGHT = 256
        /**
         * Failed tries at one slot before the cursor jumps to the next keyframe.
         */
        const val maxLostRepeats = 3

        /**
         * In nanoseconds, like pts: 30 ms release lead and 500 ms retry.
         */
        val defaultReleaseLead = TickSpan(30_000_000)
        val defaultEpochMargin = TickSpan.zero
        val defaultRetryDelay = TickSpan(500_000_000)
    }
}
