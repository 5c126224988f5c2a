/*
 * Converts between rows of the Room "songs" table and the app's Track model. toTrack builds a
 * Track for display, takes the favorite flag from the caller and derives a badge label from
 * sourceId. fromTrack builds a row from a Track for storing, so a round trip keeps every stored
 * field except addedAt.
 */
package com.evlerix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import com.evlerix.app.data.model.Track

/**
 * Each row is keyed by id alone, so two tracks from different sources that share an id map to the
 * same row. Defaults apply whenever a constructor call leaves those fields out, as fromTrack does
 * for addedAt.
 */
@Entity(tableName = "songs")
data class SongEntity(
    @PrimaryKey val id: String,
    val title: String,
    val artist: String,
    val album: String,
    val durationMs: Long,
    val artworkUrl: String,
    val streamUrl: String,
    val previewUrl: String = "",
    val source: String,
    val localUri: String?,
    val genre: String,
    val addedAt: Long = System.currentTimeMillis(),
    val sourceId: String = "local",
    val sourceTrackId: String = "",
    val canonicalUri: String = "",
    val playbackMode: String = "DIRECT_STREAM"
) {
    /**
     * isFavorite is not a column, so the caller must supply it, and it is false otherwise. The
     * badge is chosen from sourceId: "piped" gives "[Piped Audio]", while any unlisted value,
     * including the default "local", falls through to "[Local]".
     */
    fun toTrack(isFavorite: Boolean = false): Track = Track(
        id = id,
        title = title,
        artist = artist,
        album = album,
        durationMs = durationMs,
        artworkUrl = artworkUrl,
        streamUrl = streamUrl,
        previewUrl = previewUrl,
        source = source,
        isFavorite = isFavorite,
        localUri = localUri,
        genre = genre,
        sourceId = sourceId,
        sourceTrackId = sourceTrackId,
        canonicalUri = canonicalUri,
        playbackMode = playbackMode,
        badgeText = when (sourceId) {
            "itunes" -> "[Catálogo Online]"
            "backend" -> "[Servidor]"
            "piped" -> "[Piped Audio]"
            else -> "[Local]"
        }
    )

    companion object {
        // isFavorite and badgeText are not copied, and addedAt takes the current time at each
        // call, so converting an entity to a Track and back resets its addedAt.
        fun fromTrack(track: Track): SongEntity = SongEntity(
            id = track.id,
            title = track.title,
            artist = track.artist,
            album = track.album,
            durationMs = track.durationMs,
            artworkUrl = track.artworkUrl,
            streamUrl = track.streamUrl,
            previewUrl = track.previewUrl,
            source = track.source,
            localUri = track.localUri,
            genre = track.genre,
            sourceId = track.sourceId,
            sourceTrackId = track.sourceTrackId,
            canonicalUri = track.canonicalUri,
            playbackMode = track.playbackMode
        )
    }
}
