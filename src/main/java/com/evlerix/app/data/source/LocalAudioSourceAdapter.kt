package com.evlerix.app.data.source

import android.content.ContentUris
import android.content.Context
import android.provider.MediaStore
import com.evlerix.app.data.model.Track

/**
 * Fuente de archivos de audio del dispositivo (MediaStore), sin red.
 */
class LocalAudioSourceAdapter(private val context: Context) : MusicSourceAdapter {

    override val metadata = SourceMetadata(
        sourceId = "local",
        displayName = "Archivos Locales",
        description = "Música guardada en el dispositivo",
        badgeText = "[Local]",
        playbackMode = PlaybackMode.LOCAL_FILE,
        capabilities = SourceCapabilities(isOffline = true)
    )

    override suspend fun isAvailable(): Boolean = true

    override suspend fun search(query: String, limit: Int): List<Track> {
        val q = query.trim()
        if (q.isEmpty()) return emptyList()
        return scanLocalTracks().filter {
            it.title.contains(q, ignoreCase = true) || it.artist.contains(q, ignoreCase = true) || it.album.contains(q, ignoreCase = true)
        }.take(limit)
    }

    override suspend fun getTrending(limit: Int): List<Track> = emptyList()

    override suspend fun resolveStream(track: Track): StreamResolutionResult =
        StreamResolutionResult(streamUrl = track.localUri, playbackMode = PlaybackMode.LOCAL_FILE)

    override suspend fun getArtistTracks(artistName: String, limit: Int): List<Track> =
        scanLocalTracks().filter { it.artist.equals(artistName.trim(), ignoreCase = true) }.take(limit)

    /** Lists the device's music files from MediaStore.Audio; needs READ_MEDIA_AUDIO / READ_EXTERNAL_STORAGE. */
    fun scanLocalTracks(): List<Track> {
        val tracks = mutableListOf<Track>()
        val projection = arrayOf(
            MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST,
            MediaStore.Audio.Media.ALBUM, MediaStore.Audio.Media.DURATION
        )
        try {
            context.contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, projection,
                "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, "${MediaStore.Audio.Media.TITLE} ASC"
            )?.use { c ->
                while (c.moveToNext()) {
                    val id = c.getLong(0)
                    val uri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id).toString()
                    tracks += Track(
                        id = "local_$id",
                        title = c.getString(1) ?: "",
                        artist = c.getString(2)?.takeIf { it != MediaStore.UNKNOWN_STRING } ?: "Artista desconocido",
                        album = c.getString(3) ?: "",
                        durationMs = c.getLong(4),
                        source = "local",
                        localUri = uri,
                        sourceId = "local",
                        sourceTrackId = id.toString(),
                        canonicalUri = uri,
                        playbackMode = PlaybackMode.LOCAL_FILE.name,
                        badgeText = "[Local]"
                    )
                }
            }
        } catch (e: SecurityException) {
            // Sin permiso de lectura: no hay pistas locales
        }
        return tracks
    }
}
