package com.evlerix.app.data.local

import androidx.room.Room
import androidx.test.core.app.ApplicationProvider
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class EvlerixDaoTest {
    private val db = Room.inMemoryDatabaseBuilder(ApplicationProvider.getApplicationContext(), EvlerixDatabase::class.java)
        .allowMainThreadQueries().build()
    private val dao = db.dao()

    private fun song(id: String) = SongEntity.fromTrack(Track(id = id, title = "Song $id", artist = "Artist", sourceId = "itunes"))

    @After fun close() = db.close()

    @Test
    fun favouritesAreToggledAndListedNewestFirst() = runBlocking {
        dao.insertSong(song("a")); dao.insertFavorite(FavoriteEntity("a", addedAt = 1))
        dao.insertSong(song("b")); dao.insertFavorite(FavoriteEntity("b", addedAt = 2))
        // Upserting a favourite song again must not drop it from the favourites.
        dao.insertSong(song("a"))
        assertEquals(listOf("b", "a"), dao.getFavoriteSongs().first().map { it.id })
        assertTrue(dao.isFavorite("a").first())
        dao.deleteFavorite("a")
        assertFalse(dao.isFavoriteSync("a"))
        assertEquals("[Catálogo Online]", dao.getFavoriteSongs().first().single().toTrack(true).badgeText)
    }

    @Test
    fun playlistSongsComeBackInOrder() = runBlocking {
        val id = dao.insertPlaylist(PlaylistEntity(title = "Road"))
        listOf("x", "y", "z").forEachIndexed { i, s ->
            dao.insertSong(song(s))
            dao.insertPlaylistItem(PlaylistItemEntity(playlistId = id, songId = s, position = 2 - i))
        }
        assertEquals(3, dao.getPlaylistItemCount(id).first())
        assertEquals(listOf("z", "y", "x"), dao.getSongsForPlaylist(id).first().map { it.id })
        dao.removeSongFromPlaylist(id, "y")
        assertEquals(listOf("z", "x"), dao.getSongsForPlaylist(id).first().map { it.id })
        assertEquals("Road", dao.getAllPlaylists().first().single().title)
    }

    @Test
    fun historyKeepsOneRowPerSongNewestFirst() = runBlocking {
        listOf("a", "b").forEach { dao.insertSong(song(it)) }
        dao.insertHistory(HistoryEntity("a", playedAt = 1))
        dao.insertHistory(HistoryEntity("b", playedAt = 2))
        dao.insertHistory(HistoryEntity("a", playedAt = 3))
        assertEquals(listOf("a", "b"), dao.getRecentHistory(30).first().map { it.id })
        assertEquals(listOf("a"), dao.getRecentHistory(1).first().map { it.id })
    }
}
