/*
 * Provides one shared Media3 disk cache for audio and a key function that lets different URLs for
 * the same track share cached data. The key factory prefers an explicit DataSpec key, then query
 * parameters, and finally the whole URI. getInstance builds the SimpleCache lazily, wipes the
 * directory and retries once if construction throws, and returns null when both attempts fail.
 */
package com.evlerix.app.playback

import android.content.Context
import androidx.media3.database.StandaloneDatabaseProvider
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.cache.CacheKeyFactory
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import java.io.File

object EvlerixAudioCache {
    /**
     * This stays null until a construction succeeds, so a later call retries after a double
     * failure.
     */
    private var simpleCache: SimpleCache? = null

    /**
     * Mapea las peticiones entrantes hacia llaves de caché uniformes, estables y multi-formato.
     */
    val cacheKeyFactory = CacheKeyFactory { dataSpec: DataSpec ->
        val customKey = dataSpec.key
        if (!customKey.isNullOrEmpty()) {
            return@CacheKeyFactory customKey
        }

        val uri = dataSpec.uri
        
        // Prioridad: parámetro videoId, luego id, luego artista + título
        uri.getQueryParameter("videoId")?.trim()?.takeIf { it.isNotEmpty() }?.let { videoId ->
            val cleanId = videoId.removePrefix("yt_")
            // Both videoId=yt_abc123 and videoId=abc123 map to yt:abc123, so the prefix never
            // splits one track across two entries.
            return@CacheKeyFactory "yt:$cleanId"
        }

        // This is checked only when videoId is absent or blank, and uses the same yt: namespace,
        // so id=abc and videoId=abc share a key.
        uri.getQueryParameter("id")?.trim()?.takeIf { it.isNotEmpty() }?.let { id ->
            val cleanId = id.removePrefix("yt_")
            return@CacheKeyFactory "yt:$cleanId"
        }

        uri.getQueryParameter("artist")?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()?.let { artist ->
            uri.getQueryParameter("title")?.trim()?.takeIf { it.isNotEmpty() }?.lowercase()?.let { title ->
                val cleanArtist = artist.replace(Regex("[^a-z0-9]"), "_")
                // After lowercasing, each character outside a-z0-9 becomes an underscore, so
                // "AC/DC" gives "ac_dc".
                val cleanTitle = title.replace(Regex("[^a-z0-9]"), "_")
                return@CacheKeyFactory "track:$cleanArtist:$cleanTitle"
            }
        }

        // This is reached when no rule matches, including an artist without a title, and then any
        // URI difference yields a separate entry.
        uri.toString()
    }

    /**
     * Retorna o inicializa la instancia global del SimpleCache de audio.
     * Si la inicialización falla, purga el directorio y reintenta; usa LRU de 300MB.
     */
    @Synchronized
    fun getInstance(context: Context): SimpleCache? {
        // @Synchronized makes concurrent first calls build only one SimpleCache.
        if (simpleCache == null) {
            val downloadContentDirectory = File(context.applicationContext.cacheDir, "evlerix_audio_cache")
            try {
                if (!downloadContentDirectory.exists()) {
                    downloadContentDirectory.mkdirs()
                }
                // This is 314,572,800 bytes, and the Long literal keeps the product in Long.
                val evictor = LeastRecentlyUsedCacheEvictor(300L * 1024 * 1024) // 300 MB de caché LRU
                val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
                simpleCache = SimpleCache(downloadContentDirectory, evictor, databaseProvider)
            } catch (e: Exception) {
                // Si la inicialización falla, purgamos el directorio y reiniciamos
                android.util.Log.w("EvlerixAudioCache", "Error iniciando SimpleCache (${e.message}), purgando directorio...")
                try {
                    // This discards all cached audio before the single retry.
                    downloadContentDirectory.deleteRecursively()
                    downloadContentDirectory.mkdirs()
                    
                    val evictor = LeastRecentlyUsedCacheEvictor(300L * 1024 * 1024)
                    val databaseProvider = StandaloneDatabaseProvider(context.applicationContext)
                    simpleCache = SimpleCache(downloadContentDirectory, evictor, databaseProvider)
                } catch (e2: Exception) {
                    android.util.Log.e("EvlerixAudioCache", "Fallo definitivo de caché, operando en streaming directo: ${e2.message}")
                    simpleCache = null
                }
            }
        }
        return simpleCache
    }
}
