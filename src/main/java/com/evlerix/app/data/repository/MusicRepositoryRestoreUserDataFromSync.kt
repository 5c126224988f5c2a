/*
 * Merges a synced snapshot into local data: favorites, playlists and history are written through
 * the DAO, each song row before the row that refers to it, then the EQ preset and last sync time
 * are saved to preferences.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.HistoryEntity
import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.UserSyncData
import kotlinx.coroutines.flow.first

suspend fun MusicRepository.restoreUserDataFromSyncBlock(data: UserSyncData) {
    // Favorites
    data.favorites.asReversed().forEach { 
        dao.insertSong(SongEntity.fromTrack(it))
        dao.insertFavorite(com.evlerix.app.data.local.FavoriteEntity(it.id))
    }
    
    // Playlists
    val existingPlaylists = dao.getAllPlaylists().first()
    data.playlists.forEach { plExport ->
        val existing = existingPlaylists.find { it.title.equals(plExport.title, ignoreCase = true) }
        // A local playlist whose title matches ignoring case is reused; otherwise the row id
        // returned by insertPlaylist becomes the target.
        val plId = existing?.id ?: dao.insertPlaylist(com.evlerix.app.data.local.PlaylistEntity(title = plExport.title))
        
        val currentTracks = dao.getSongsForPlaylist(plId).first()
        val existingIds = currentTracks.map { it.id }.toSet()
        
        // New tracks are appended after the existing ones: with 3 tracks already present, the
        // first two new tracks get positions 3 and 4.
        var orderIndex = currentTracks.size
        // Tracks already in the playlist are skipped, so existing items keep their positions.
        plExport.tracks.forEach { track ->
            if (track.id !in existingIds) {
                dao.insertSong(SongEntity.fromTrack(track))
                dao.insertPlaylistItem(
                    com.evlerix.app.data.local.PlaylistItemEntity(
                        playlistId = plId,
                        songId = track.id,
                        position = orderIndex++,
                        sourceId = track.sourceId,
                        sourceTrackId = track.sourceTrackId,
                        canonicalUri = track.canonicalUri,
                        playbackMode = track.playbackMode
                    )
                )
            }
        }
    }
    
    // History
    data.recentHistory.asReversed().forEach {
        dao.insertSong(SongEntity.fromTrack(it))
        dao.insertHistory(HistoryEntity(songId = it.id))
    }
    
    // EQ Presets
    if (!data.eqPreset.isNullOrBlank()) {
        preferences.setEqPreset(data.eqPreset)
    }
    
    // Sync timestamp
    val syncTime = if (data.updatedAt > 0) data.updatedAt else System.currentTimeMillis()
    // A missing or non-positive updatedAt falls back to the current clock time.
    preferences.setLastSyncTime(syncTime)
}
