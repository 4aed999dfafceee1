package evvirel.videodelay.media

import evvirel.videodelay.domain.SampleIndex
import evvirel.videodelay.domain.Slot

/** Finds the first sync sample after [slot]; reused, allocated once like the presenter's. */
internal class NextSyncQuery : (SampleIndex) -> Boolean {
    var slot = Long.MIN_VALUE
    var found = Long.MIN_VALUE
    override fun invoke(index: SampleIndex): Boolean {
        found = Long.MIN_VALUE
        // The search starts at the slot after the given one. An evicted slot ends it with false.
        var s: Slot? = index.slot(Slot(slot))
        while (s != null) {
            // A slot without meta has been evicted, so no keyframe is reported.
            val meta = index.meta(s) ?: return false
            if (meta.isSync) {
                found = s.value
                return true
            }
            s = index.slot(s)
        }
        return false
    }
}
