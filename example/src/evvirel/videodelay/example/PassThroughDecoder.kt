// A stand-in for the app's video decoder: each queued input comes back as an output with the same pts.
package evvirel.videodelay.example

import evvirel.videodelay.media.DelayedPresenter
import evvirel.videodelay.media.ParameterSets
import evvirel.videodelay.media.PresentationDecoder
import java.nio.ByteBuffer

/**
 * Decodes nothing: a queued input is handed back as the output of the same
 * index and pts, and its input buffer is offered again, both posted to the
 * [host] as a codec's callbacks would be. A new format always rebuilds it;
 * a flush, a configure or a release drops the callbacks still posted.
 */
class PassThroughDecoder(private val host: ScheduledHost, private val capacity: Int) : PresentationDecoder<ParameterSets> {
    lateinit var presenter: DelayedPresenter<ParameterSets>

    private val buffers = Array(INPUTS) { ByteBuffer.allocate(capacity) }
    private var generation = 0

    override fun configure(format: ParameterSets): Boolean {
        generation++
        offerInputs()
        return true
    }

    override fun accepts(format: ParameterSets): Boolean = false

    override fun flush() {
        generation++
    }

    override fun resume() = offerInputs()

    override fun input(index: Int): ByteBuffer = buffers[index].clear()

    override fun queue(index: Int, length: Int, presentationTimeUs: Long, isSync: Boolean) {
        val queuedIn = generation
        host.post {
            if (queuedIn == generation) {
                presenter.outputAvailable(index, presentationTimeUs)
                presenter.inputAvailable(index)
            }
        }
    }

    override fun render(index: Int, renderClockNanos: Long) {}

    override fun discard(index: Int) {}

    override fun release() {
        generation++
    }

    private fun offerInputs() {
        val offeredIn = generation
        host.post { if (offeredIn == generation) for (index in 0 until INPUTS) presenter.inputAvailable(index) }
    }

    private companion object {
        const val INPUTS = 8
    }
}
