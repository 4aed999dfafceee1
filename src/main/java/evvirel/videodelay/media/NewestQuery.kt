/*
 * Records the index's newest pts in `newest`, or `Long.MIN_VALUE` with a false result when the
 * index has none.
 */
package evvirel.videodelay.media

import evvirel.videodelay.domain.SampleIndex

internal class NewestQuery : (SampleIndex) -> Boolean {
    var newest = Long.MIN_VALUE
    override fun invoke(index: SampleIndex): Boolean {
        newest = index.newestPTS?.value ?: Long.MIN_VALUE
        return newest != Long.MIN_VALUE
    }
}
