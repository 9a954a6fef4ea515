/*
 * Checks that a FilesModel saved through Sugar reads back with its fields, and that the string id
 * property, holding a media id, stays apart from the numeric row id that getId() returns.
 */
package com.zenlavex.offline.model

import com.orm.SugarRecord
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Runs with the app's SBApp, which starts Sugar. */
@RunWith(RobolectricTestRunner::class)
class FilesModelTest {

    @Test
    fun savedFileReadsBackWithItsMediaIdAndFields() {
        // This first row has no watched flag, so the query below still matches exactly one row and
        // single() holds.
        SugarRecord.save(FilesModel().apply { id = "998"; displayName = "first.mp4" })
        val model = FilesModel().apply {
            id = "4711"
            displayName = "clip.mp4"
            storagePath = "/storage/emulated/0/Movies/clip.mp4"
            videoUri = "content://media/external/video/media/4711"
            iswatched = "true"
            videoCurrentPosition = 65000L
            isFinished = true
        }
        model.save()
        // The row id is assigned on save and is not taken from the id text "4711".
        assertNotEquals(4711L, model.getId())

        val found = SugarRecord.find(FilesModel::class.java, "iswatched = ?", "true").single()
        assertEquals("4711", found.id)
        assertEquals(model.getId(), found.getId())
        assertEquals("clip.mp4", found.displayName)
        assertEquals("/storage/emulated/0/Movies/clip.mp4", found.storagePath)
        assertEquals("content://media/external/video/media/4711", found.videoUri)
        assertEquals(65000L, found.videoCurrentPosition)
        assertEquals(true, found.isFinished)
        // isfavourite was never set yet reads back as "false".
        assertEquals("false", found.isfavourite)
    }
}
