package base

/**
 * Splits a path such as "/x/Movies/clip.mp4" into its folder ("/x/Movies"), its name without the
 * extension ("clip") and its extension ("mp4"), given the path and extension separators.
 */
class FilePathParts(path: String?, private val separator: Char, private val extensionSeparator: Char) {
    private val fullPath: String = path ?: ""

    fun directory(): String {
        val sep = fullPath.lastIndexOf(separator)
        return if (sep < 0) "" else fullPath.substring(0, sep)
    }

    fun fileName(): String {
        val sep = fullPath.lastIndexOf(separator)
        val dot = fullPath.lastIndexOf(extensionSeparator)
        return if (dot > sep) fullPath.substring(sep + 1, dot) else fullPath.substring(sep + 1)
    }

    fun extension(): String {
        val sep = fullPath.lastIndexOf(separator)
        val dot = fullPath.lastIndexOf(extensionSeparator)
        return if (dot > sep) fullPath.substring(dot + 1) else ""
    }
}
