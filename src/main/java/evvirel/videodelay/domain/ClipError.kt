package evvirel.videodelay.domain

/** What went wrong with a take. */
enum class ClipFailure {
    nothingBuffered,
    writeFailed,
    outOfSpace,
}

/** A take that failed, with what happened in [message]. */
class ClipError(val failure: ClipFailure, message: String) : Exception(message)

/** Failure text for logs and notes. */
object ErrorReport {
    /**
     * The class name and message of [e], then of each cause, one a line:
     * `IOException: write failed` then `caused by ErrnoException: ENOSPC`.
     */
    fun describe(e: Throwable): String =
        generateSequence(e) { it.cause }
            .mapIndexed { n, t -> (if (n == 0) "" else "caused by ") + "${t.javaClass.simpleName}: ${t.message}" }
            .joinToString("\n")
}
