/*
 * Checks that FilePathParts splits a path at its last separator and its file name at its last dot.
 */
package base

import org.junit.Assert.assertEquals
import org.junit.Test

class FilePathPartsTest {

    @Test
    fun splitsFolderNameAndExtension() {
        val parts = FilePathParts("/storage/emulated/0/Movies/clip.take2.mp4", '/', '.')
        assertEquals("/storage/emulated/0/Movies", parts.directory())
        assertEquals("clip.take2", parts.fileName())
        assertEquals("mp4", parts.extension())

        // A dot in a folder name is not taken as an extension, so a name without a dot gets an
        // empty extension.
        val bare = FilePathParts("/storage/emulated/0/Movies.old/clip", '/', '.')
        assertEquals("/storage/emulated/0/Movies.old", bare.directory())
        assertEquals("clip", bare.fileName())
        assertEquals("", bare.extension())
    }
}
