package evvirel.videodelay.media

import evvirel.videodelay.domain.ArrowSound
import evvirel.videodelay.domain.SoundEnvelope
import java.io.File
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.ln
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/** The in-memory heart of reading the arrow's sound: from the start of the captured sound, isolate the whine's band with one FFT (a band with soft quarter-octave skirts) and take its loudness over a short moving window. Only the first [LONGEST_SECONDS] seconds are transformed. The packing and mirror algebra that let one half-size transform serve a real signal live in [filter] and [spectrum]. */
object SoundEnvelopeReader {

    /** Seconds of capture the FFT reads. */
    const val LONGEST_SECONDS = 62.0

    /** The number of samples in the longest read at [rate]. */
    fun longest(rate: Double): Int = (rate * LONGEST_SECONDS).toInt()

    /** Whether the rate is usable and there is more than a second of sound. */
    fun measurable(samples: FloatArray, rate: Double): Boolean =
        rate > 0.0 && samples.size > rate.toInt()

    /** The whine band's loudness over at most the longest read of the capture. */
    fun envelope(samples: FloatArray, rate: Double): SoundEnvelope {
        // At 48000 Hz the longest read is 2,976,000 samples; anything later is ignored.
        val worth = samples.size.coerceAtMost(longest(rate))
        val filtered = filter(worth, rate, ArrowSound.band.low, ArrowSound.band.high) { samples[it].toDouble() }
        // Only the first worth samples are read, so the zero padding never reaches the envelope.
        return SoundEnvelope(rate, rms(worth, rate) { filtered.sample(it) })
    }

    /** The sound of a file cut to the longest read, with its sample rate; null when the file is missing, empty or unreadable. */
    fun readFile(file: File): Pair<FloatArray, Double>? {
        if (!file.isFile) return null
        return try {
            val (pcm, sampleRate) = SoundSidecar.Caf.decode(file.readBytes())
            // The cut is made before conversion; a decode failure is caught below and also gives
            // null.
            if (pcm.isEmpty()) null else floats(pcm, pcm.size.coerceAtMost(longest(sampleRate))) to sampleRate
        } catch (e: Exception) {
            null
        }
    }

    /** Read the first [count] samples as floats in [-1, 1). */
    fun floats(pcm: ShortArray, count: Int = pcm.size): FloatArray =
        FloatArray(count) { pcm[it] / 32768.0f }

    /** Full gain inside [low, high], falling to zero over a raised-cosine skirt a quarter octave wide on each side. */
    fun gain(frequency: Double, low: Double, high: Double): Double {
        val floor = low / 2.0.pow(1.0 / 4.0)
        val ceiling = high * 2.0.pow(1.0 / 4.0)
        return when {
            frequency >= low && frequency <= high -> 1.0
            // The rise is a raised cosine in log frequency, 0 at floor and 1 at low; for low =
            // 1000 Hz it starts near 840.9 Hz and reaches 0.5 near 917 Hz.
            frequency > floor && frequency < low -> 0.5 - 0.5 * cos(PI * ln(frequency / floor) / ln(low / floor))
            frequency > high && frequency < ceiling -> 0.5 + 0.5 * cos(PI * ln(frequency / high) / ln(ceiling / high))
            else -> 0.0
        }
    }

    /** Keep only [low,high] Hz, with the skirts of [gain]. */
    fun bandPass(samples: DoubleArray, rate: Double, low: Double, high: Double): DoubleArray {
        // Zero or one sample is returned as an unfiltered copy.
        if (samples.size <= 1) return samples.copyOf()
        return filter(samples.size, rate, low, high) { samples[it] }.let { transform -> DoubleArray(samples.size) { transform.sample(it) } }
    }

    /** Band-passes [count] samples read through [sample]: one real-to-complex FFT as a half-size complex one. Even samples go to the real half and odd samples to the imaginary half, zero-padded to a power of two (at least 16); the packed spectrum is reshaped by [spectrum] and transformed back. */
    inline fun filter(count: Int, rate: Double, low: Double, high: Double, sample: (Int) -> Double): Packed {
        // Sizes start at 16; a count of 100 pads to 128, transformed as 64 complex points.
        var log2n = 4
        while (1 shl log2n < count) log2n++
        val half = 1 shl (log2n - 1)
        val size = half * 2
        val real = DoubleArray(half)
        val imaginary = DoubleArray(half)
        for (i in 0 until half) {
            if (2 * i < count) real[i] = sample(2 * i)
            if (2 * i + 1 < count) imaginary[i] = sample(2 * i + 1)
        }
        val fft = Fft(log2n - 1)
        fft.transform(real, imaginary, inverse = false)
        spectrum(real, imaginary, size, rate, low, high)
        fft.transform(real, imaginary, inverse = true)
        // The inverse transform leaves a factor of half, its own length, to divide out.
        val scale = 1.0 / half
        for (i in 0 until half) {
            real[i] *= scale
            imaginary[i] *= scale
        }
        return Packed(real, imaginary)
    }

    /** Applies [gain] to a packed half-size spectrum. Bin 0 holds DC in the sum of its parts and Nyquist in their difference; each pair k and half-k is split into the even and odd spectra, joined with the twiddle exp(-2*pi*i*k/size) into the real signal's bins k and half-k, gained, and packed back. */
    @PublishedApi
    internal fun spectrum(real: DoubleArray, imaginary: DoubleArray, size: Int, rate: Double, low: Double, high: Double) {
        val half = size / 2
        val step = rate / size
        // The real signal's DC is the sum of bin 0's parts and its Nyquist bin is their
        // difference.
        val gainedDc = (real[0] + imaginary[0]) * gain(0.0, low, high)
        val gainedNyquist = (real[0] - imaginary[0]) * gain(rate / 2.0, low, high)
        // Repacks the two so that sum and difference give the gained DC and Nyquist again.
        real[0] = (gainedDc + gainedNyquist) / 2.0
        imaginary[0] = (gainedDc - gainedNyquist) / 2.0
        var k = 1
        // Each pair k and half-k is handled once, so k stops at half/2.
        while (k <= half / 2) {
            val twin = half - k
            val angle = -2.0 * PI * k / size
            val wr = cos(angle)
            val wi = sin(angle)
            val (fkr, fki) = real[k] to imaginary[k]
            val (ftr, fti) = real[twin] to imaginary[twin]
            // Splits the packed bin into the even-sample spectrum E = (Z[k] + conj Z[twin]) / 2
            // and the odd-sample spectrum O = (Z[k] - conj Z[twin]) / 2i.
            val er = (fkr + ftr) / 2.0
            val ei = (fki - fti) / 2.0
            val or = (fki + fti) / 2.0
            val oi = -(fkr - ftr) / 2.0
            val tr = wr * or - wi * oi
            val ti = wr * oi + wi * or
            val g = gain(k * step, low, high)
            val tg = gain(twin * step, low, high)
            // The real signal's bin k is E + W*O and bin twin is conj(E - W*O), because a real
            // signal's spectrum is conjugate-symmetric.
            val gfkr = (er + tr) * g
            val gfki = (ei + ti) * g
            val gftr = (er - tr) * tg
            val gfti = -(ei - ti) * tg
            // Inverts the split, so the half-size inverse transform yields the filtered even and
            // odd samples again.
            val gekr = (gfkr + gftr) / 2.0
            val geki = (gfki - gfti) / 2.0
            val gokr = (gfkr - gftr) / 2.0
            val goki = (gfki + gfti) / 2.0
            val wcr = gokr * wr + goki * wi
            val wci = goki * wr - gokr * wi
            real[k] = gekr - wci
            imaginary[k] = geki + wcr
            // At k == half/2 the pair is a single bin, so it is written only once.
            if (twin != k) {
                val gekt = (gftr + gfkr) / 2.0
                val geti = (gfti - gfki) / 2.0
                val gokt = (gftr - gfkr) / 2.0
                val goti = (gfti + gfki) / 2.0
                // The twiddle for bin twin is -conj(W), since exp(-i*pi) is -1.
                val wct = -wr
                val wcti = wi
                val t2r = gokt * wct + goti * wcti
                val t2i = goti * wct - gokt * wcti
                real[twin] = gekt - t2i
                imaginary[twin] = geti + t2r
            }
            k++
        }
    }

    /** RMS over a 4 ms window around each sample, read from a prefix sum of squares. */
    fun rms(samples: DoubleArray, rate: Double): FloatArray =
        rms(samples.size, rate) { samples[it] }

    inline fun rms(count: Int, rate: Double, sample: (Int) -> Double): FloatArray {
        // 4 ms at 48000 Hz is 192 samples; the window is never under one sample.
        val frame = maxOf(1, (rate * 4.0 / 1000).toInt())
        val squares = DoubleArray(count + 1)
        for (index in 0 until count) {
            val x = sample(index)
            squares[index + 1] = squares[index] + x * x
        }
        return FloatArray(count) { index ->
            val start = maxOf(0, index - frame / 2).coerceAtMost(count)
            val end = maxOf(0, index - frame / 2 + frame).coerceAtMost(count)
            sqrt((squares[end] - squares[start]) / maxOf(end - start, 1)).toFloat()
        }
    }

    /** The time-domain result of a packed transform: one index interleaves even samples (real) and odd samples (imaginary). */
    class Packed(val real: DoubleArray, val imaginary: DoubleArray) {
        fun sample(index: Int): Double = if (index and 1 == 0) real[index shr 1] else imaginary[index shr 1]
    }

    /** Iterative radix-2 FFT with bit-reversal permutation and precomputed twiddles. Forward uses e^(-i*2*pi*k/n); inverse flips the sign and leaves the scaling to the caller. */
    class Fft(log2n: Int) {
        private val n = 1 shl log2n
        private val cosTable = DoubleArray(n / 2) { index -> cos(2.0 * PI * index / n) }
        private val sinTable = DoubleArray(n / 2) { index -> sin(2.0 * PI * index / n) }

        fun transform(real: DoubleArray, imaginary: DoubleArray, inverse: Boolean) {
            require(real.size == n && imaginary.size == n)
            var shifted = 0
            // shifted holds the bit-reversal of index through a reversed increment. Swapping only
            // when index < shifted swaps each pair once.
            for (index in 1 until n) {
                var bit = n shr 1
                while (shifted and bit != 0) {
                    shifted = shifted xor bit
                    bit = bit shr 1
                }
                shifted = shifted or bit
                if (index < shifted) {
                    val replacedReal = real[index]; real[index] = real[shifted]; real[shifted] = replacedReal
                    val replaced = imaginary[index]; imaginary[index] = imaginary[shifted]; imaginary[shifted] = replaced
                }
            }
            val sign = if (inverse) 1.0 else -1.0
            var span = 2
            while (span <= n) {
                val half = span shr 1
                // The twiddle tables cover the full length, so a smaller span steps through them
                // by stride; with n = 8 and span 4 it reads entries 0 and 2.
                val stride = n / span
                var block = 0
                while (block < n) {
                    var stepped = 0
                    var phase = 0
                    while (phase < half) {
                        val wr = cosTable[stepped]
                        val wi = sign * sinTable[stepped]
                        val high = block + phase + half
                        val low = block + phase
                        val tr = real[high] * wr - imaginary[high] * wi
                        val ti = real[high] * wi + imaginary[high] * wr
                        real[high] = real[low] - tr
                        imaginary[high] = imaginary[low] - ti
                        real[low] += tr
                        imaginary[low] += ti
                        stepped += stride
                        phase++
                    }
                    block += span
                }
                span = span shl 1
            }
        }
    }
}
