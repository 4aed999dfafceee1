package evvirel.videodelay.media

import java.io.File

/** Creates the scratch file for a new take. */
interface ScratchFiles {
    fun newTake(extension: String): File
}
