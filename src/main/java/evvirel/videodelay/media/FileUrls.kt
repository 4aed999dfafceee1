package evvirel.videodelay.media

import java.io.File
import java.net.URI

/**
 Converts between [java.io.File]s and `file:` URL strings.
 * [of] escapes the absolute path through the multi-argument [URI] constructor, so characters such as `#` or `%` in the path do not break the URL.
 * [file] returns null for anything that is not a parseable `file:` URI.
 */
object FileUrls {
    fun of(file: File): String =
        "file://" + URI(null, null, file.absolutePath, null).rawPath

    fun file(url: String): File? =
        try {
            val uri = URI(url)
            // File(URI) rejects file URIs with an authority, query or fragment by throwing; the
            // catch turns that into null.
            if (uri.scheme == "file") File(uri) else null
        } catch (_: Exception) {
            null
        }
}
