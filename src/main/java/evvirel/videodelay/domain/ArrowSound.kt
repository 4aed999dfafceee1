package evvirel.videodelay.domain

/** What the arrow's flight sounds like. */
object ArrowSound {
    /** A range of frequencies in Hz. */
    class Band(val low: Double, val high: Double)

    /** The whine's band: 2 to 6 kHz. */
    val band = Band(low = 2000.0, high = 6000.0)
}

/** A loudness per sample, [values], at [rate] samples a second. */
class SoundEnvelope(val rate: Double, val values: FloatArray)
