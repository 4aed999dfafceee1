package evvirel.videodelay.domain

/** A sample's place in the ring: its sequence number, which only grows from 0. */
@JvmInline
value class Slot(val value: Long) {
    /** The same number as [value]. */
    val sequence: Long get() = value
}
