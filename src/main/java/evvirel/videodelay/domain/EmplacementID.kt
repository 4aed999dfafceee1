package evvirel.videodelay.domain

/** The places a camera can stand. */
enum class EmplacementID {
    side,
    front;

    companion object {
        val allCases: List<EmplacementID> = entries
    }
}
