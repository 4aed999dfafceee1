package evvirel.videodelay.example

import evvirel.videodelay.domain.AnnexBScan
import evvirel.videodelay.domain.ClipEnd
import evvirel.videodelay.domain.ClipStart
import evvirel.videodelay.domain.NALKind
import evvirel.videodelay.domain.RingBudget
import evvirel.videodelay.domain.SampleMeta
import evvirel.videodelay.domain.TickSpan
import evvirel.videodelay.domain.Ticks
import evvirel.videodelay.media.AnnexBNormaliser
import evvirel.videodelay.media.ClipFrameIndex
import evvirel.videodelay.media.ClipRecorder
import evvirel.videodelay.media.DelayedPresenter
import evvirel.videodelay.media.FileUrls
import evvirel.videodelay.media.ParameterSets
import evvirel.videodelay.media.ReviewSeek
import evvirel.videodelay.media.SampleStore
import evvirel.videodelay.media.ScratchFiles
import evvirel.videodelay.media.SoundEnvelopeReader
import evvirel.videodelay.media.SoundRing
import evvirel.videodelay.media.SoundSidecar
import evvirel.videodelay.media.SpsDimensions
import evvirel.videodelay.media.ringCeilingForHeap
import kotlinx.coroutines.runBlocking
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.util.concurrent.atomic.AtomicLong

/** Frames are captured at this rate, the shipped sample's. */
const val FRAME_RATE = 30

/**
 * Does the app's part, and no more: a camera's H.264 access units and a
 * microphone's samples go into the ring in real time, the picture is shown
 * late, a take is saved with its sound, the whine is found in that sound, and
 * a review seek is planned over the take.
 *
 * Arguments: an Annex B H.264 file, a mono 16-bit WAV file and the delay in
 * seconds; the shipped samples and 2 s without them.
 */
fun main(args: Array<String>) {
    val video = File(args.getOrElse(0) { "example/sample.h264" }).readBytes()
    val (pcm, rate) = readWav(File(args.getOrElse(1) { "example/sample.wav" }))
    val delay = TickSpan.seconds(args.getOrNull(2)?.toDouble() ?: 2.0)

    val scan = AnnexBScan(video.size / 4L + 1)
    val units = accessUnits(video, scan)
    val sps = (0 until scan.count).first { scan.kind(it) == NALKind.sps }
    val (width, height) = SpsDimensions.parse(video.copyOfRange(scan.offset(sps), scan.offset(sps) + scan.byteCount(sps)))
        ?: error("the SPS cannot be read")
    println("picture: ${width}x$height, ${units.size} access units")

    val normaliser = AnnexBNormaliser(AnnexBNormaliser.maxFrameBytes(width.toLong(), height.toLong()))
    val store = SampleStore<ParameterSets>(RingBudget(RingBudget.standard.capacity, ringCeilingForHeap(Runtime.getRuntime().maxMemory())))
    val sound = SoundRing()
    val host = ScheduledHost()
    val decoder = PassThroughDecoder(host, normaliser.outputBytes.size)
    val presenter = DelayedPresenter(store, decoder, host, delay)
    decoder.presenter = presenter
    val rendered = AtomicLong()
    val lateness = AtomicLong()
    presenter.observer = DelayedPresenter.ReleaseObserver { pts, renderAt, _ ->
        rendered.incrementAndGet()
        lateness.addAndGet((renderAt - pts).value)
    }
    val takes = Files.createTempDirectory("takes").toFile()
    val recorder = ClipRecorder(
        store,
        clock = { presenter.presentationTicks() },
        angle = { 0 },
        follow = ClipRecorder.Follow.presentation,
        files = object : ScratchFiles {
            override fun newTake(extension: String) = File.createTempFile("take", ".$extension", takes)
        },
        sinks = ::AnnexBFileSink,
        sound = sound,
    )

    // Each access unit and its share of the sound arrive one frame interval apart.
    val interval = TickSpan(1_000_000_000L / FRAME_RATE)
    var epoch = 0u
    var frames = 0
    var keyframes = 0
    var recording = false
    var first: Ticks? = null
    var last = Ticks.zero
    val began = System.nanoTime()
    units.forEachIndexed { n, unit ->
        Thread.sleep(maxOf(0L, (began + n * interval.value - System.nanoTime()) / 1_000_000))
        val pts = host.now()
        if (normaliser.normalise(unit) == AnnexBNormaliser.Outcome.frame) {
            if (normaliser.formatChanged) epoch = store.beginEpoch(normaliser.format()!!)
            store.append(normaliser.output, SampleMeta(pts, interval, normaliser.isSync, normaliser.outputLength, epoch))
            frames++
            if (normaliser.isSync) keyframes++
            if (first == null) first = pts
            last = pts
            presenter.startIfNeeded()
        }
        val from = (n * rate / FRAME_RATE).toInt().coerceAtMost(pcm.size)
        val to = ((n + 1) * rate / FRAME_RATE).toInt().coerceAtMost(pcm.size)
        sound.append(pcm.copyOfRange(from, to), pts, rate)
        // The take begins once the picture has reached the first frame.
        if (!recording && shown(presenter, first)) {
            recorder.begin(ClipStart.now)
            recording = true
        }
    }
    println("normalised: $frames frames, $keyframes keyframes, ${units.size - frames} refused")

    // The take ends when the picture has caught up with the end of the input.
    while (!shown(presenter, first)) Thread.sleep(10)
    if (!recording) recorder.begin(ClipStart.now)
    while (presenter.presentationTicks()?.let { it < last } == true) Thread.sleep(10)
    val clip = runBlocking { recorder.end(ClipEnd.now, TickSpan.seconds(0.5)) }
    val measured = lateness.get() / rendered.get().toDouble() / 1e9
    println("presented: ${rendered.get()} frames rendered, measured delay %.3f s (asked %.3f s)".format(measured, delay.seconds))

    val written = recorder.lastWritten
    if (clip == null || written == null) {
        println("take: shorter than 0.5 s, discarded")
    } else {
        println("take: ${clip.url}, %.3f s, ${written.pts.size} frames, truncated ${clip.truncated ?: "no"}".format(clip.duration))
        val file = FileUrls.file(clip.url)!!
        val heard = SoundEnvelopeReader.readFile(SoundSidecar.file(file))
        if (heard == null) {
            println("sound: none beside the take")
        } else {
            val (samples, sampleRate) = heard
            println("sound: ${samples.size} samples at ${sampleRate.toInt()} Hz")
            if (SoundEnvelopeReader.measurable(samples, sampleRate)) {
                val envelope = SoundEnvelopeReader.envelope(samples, sampleRate)
                val peak = envelope.values.indices.maxBy { envelope.values[it] }
                println("whine: peak at %.3f s into the take, loudness %.4f".format(peak / envelope.rate, envelope.values[peak]))
            }
        }
        // A review that shows the first frame and is asked for two thirds in.
        val index = ClipFrameIndex(written.pts.map(::Ticks), written.sync.toList())
        val target = index.count * 2 / 3
        println("review: frame 0 to frame $target of ${index.count}: ${ReviewSeek.plan(index, 0, continuous = true, target = target)}")
    }

    host.call { presenter.stop() }
    recorder.release()
    host.shutdown()
}

/** Whether the presentation clock has come to [pts]. */
fun shown(presenter: DelayedPresenter<*>, pts: Ticks?): Boolean =
    pts != null && presenter.presentationTicks()?.let { it >= pts } == true

/**
 * The stream cut into access units: a unit starts at an access-unit
 * delimiter, or, once the unit holds a picture, at a parameter set, an SEI or
 * the first slice of the next picture (first_mb_in_slice 0, a leading 1 bit).
 */
fun accessUnits(stream: ByteArray, scan: AnnexBScan): List<ByteArray> {
    require(scan.scan(stream)) { "not an Annex B stream" }
    val starts = mutableListOf<Int>()
    var picture = false
    for (unit in 0 until scan.count) {
        val kind = scan.kind(unit)
        val firstSlice = kind.isVCL && scan.byteCount(unit) > 1 && stream[scan.offset(unit) + 1] < 0
        val opens = kind == NALKind.accessUnitDelimiter || (picture && (firstSlice || kind == NALKind.sps || kind == NALKind.pps || kind == NALKind.sei))
        if (unit == 0 || opens) {
            starts += scan.startCodeOffset(unit)
            picture = false
        }
        picture = picture || kind.isVCL
    }
    return starts.mapIndexed { n, start -> stream.copyOfRange(start, starts.getOrElse(n + 1) { stream.size }) }
}

/** The samples and rate of a mono 16-bit PCM WAV file. */
fun readWav(file: File): Pair<ShortArray, Double> {
    val bytes = file.readBytes()
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    require(bytes.size >= 12 && String(bytes, 0, 4, Charsets.US_ASCII) == "RIFF") { "$file is not a WAV file" }
    var rate = 0.0
    var at = 12
    // Chunks are an id, a size and the body, padded to an even length.
    while (at + 8 <= bytes.size) {
        val size = buffer.getInt(at + 4)
        when (String(bytes, at, 4, Charsets.US_ASCII)) {
            "fmt " -> {
                require(buffer.getShort(at + 8).toInt() == 1 && buffer.getShort(at + 10).toInt() == 1 && buffer.getShort(at + 22).toInt() == 16) {
                    "$file is not mono 16-bit PCM"
                }
                rate = buffer.getInt(at + 12).toDouble()
            }
            "data" -> return ShortArray(minOf(size, bytes.size - at - 8) / 2) { buffer.getShort(at + 8 + 2 * it) } to rate
        }
        at += 8 + size + (size and 1)
    }
    error("$file has no data chunk")
}
