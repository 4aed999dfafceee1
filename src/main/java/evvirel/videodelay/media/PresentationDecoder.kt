package evvirel.videodelay.media

import java.nio.ByteBuffer

/**
 * The decoder as the presenter sees it, behind a seam so the presenter can
 * run against any implementation.
 */
interface PresentationDecoder<F> {
    /** Starts the backend; `false` reports a backend that failed to start. */
    fun configure(format: F): Boolean

    fun accepts(format: F): Boolean

    fun flush()
    fun resume()

    /** The input buffer to fill, or null when there is none. */
    fun input(index: Int): ByteBuffer?

    fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean)

    /**
     * Render on `renderClockNanos`, the clock [PresentationHost.renderClock]
     * converts to, so the surface holds the frame until its moment.
     */
    fun render(index: Int, renderClockNanos: Long)

    /**
     * The counterpart to render for an output index that is not to be shown.
     */
    fun discard(index: Int)

    fun release()
}
