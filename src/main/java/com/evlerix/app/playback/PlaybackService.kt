/*
 * Builds the app's ExoPlayer and wraps it in a media3 MediaSession that controllers connect to.
 * Decoded audio passes through a custom sink whose processors are the karaoke and equalizer
 * singletons. Media bytes come through a chain in which an optional cache sits in front of a
 * resolving layer, and that layer turns evlerix track URIs into real stream URLs with a User-Agent
 * header. The session exists from onCreate until onDestroy, and onGetSession hands that one
 * instance to every controller.
 */
package com.evlerix.app.playback

import android.content.Context
import android.net.Uri
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.ResolvingDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.audio.AudioSink
import androidx.media3.exoplayer.audio.DefaultAudioSink
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import com.evlerix.app.data.source.AudioStreamResolver
import java.io.IOException
import kotlinx.coroutines.runBlocking

/**
 * The media3 session that owns the ExoPlayer; PlaybackManager's MediaController connects to it.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Set only in onCreate and cleared in onDestroy, so it is null outside that window and
     * onGetSession passes that null on.
     */
    private var mediaSession: MediaSession? = null

    override fun onCreate() {
        super.onCreate()
        // Karaoke and equalizer act on the PCM in the player's audio sink.
        val renderersFactory = object : DefaultRenderersFactory(this) {
            // The sink is built with both processors every time, applied in array order, so the
            // karaoke output is what the equalizer receives.
            override fun buildAudioSink(context: Context, enableFloatOutput: Boolean, enableAudioTrackPlaybackParams: Boolean): AudioSink =
                DefaultAudioSink.Builder(context)
                    .setAudioProcessors(arrayOf(KaraokeAudioProcessor.getInstance(), EqualizerAudioProcessor.getInstance()))
                    .build()
        }
        // evlerix://track URIs (AudioStreamResolver.buildStreamUrl) become the stream the resolver finds;
        // http(s), content and file URIs play as they are.
        val resolving = ResolvingDataSource.Factory(DefaultDataSource.Factory(this)) { spec ->
            if (spec.uri.scheme != "evlerix") return@Factory spec
            val uri = spec.uri
            // runBlocking holds the thread that opens the data source until the resolver answers;
            // a null answer is turned into an IOException so the load fails instead of playing
            // nothing.
            val stream = runBlocking {
                // Missing title or artist become empty strings and videoId may stay null; duration
                // arrives in seconds and is passed in milliseconds, so duration=215 becomes
                // 215000, and a missing or non-numeric value becomes 0.
                AudioStreamResolver.resolveAudioStream(
                    uri.getQueryParameter("title").orEmpty(),
                    uri.getQueryParameter("artist").orEmpty(),
                    uri.getQueryParameter("videoId"),
                    (uri.getQueryParameter("duration")?.toLongOrNull() ?: 0L) * 1000L
                )
            } ?: throw IOException("No audio stream for $uri")
            // Only the URI and headers change, so the position and length asked for in the
            // original spec carry over to the resolved stream.
            spec.withUri(Uri.parse(stream.url)).withAdditionalHeaders(mapOf("User-Agent" to stream.userAgent))
        }
        // The cache keys on the evlerix URI (EvlerixAudioCache.cacheKeyFactory), so it sits before the resolver.
        val cache = EvlerixAudioCache.getInstance(this)
        // With no cache instance, every read goes straight through the resolver.
        val dataSourceFactory = if (cache == null) resolving else CacheDataSource.Factory()
            .setCache(cache)
            .setCacheKeyFactory(EvlerixAudioCache.cacheKeyFactory)
            .setUpstreamDataSourceFactory(resolving)
        val player = ExoPlayer.Builder(this, renderersFactory)
            .setMediaSourceFactory(DefaultMediaSourceFactory(dataSourceFactory))
            .build()
        mediaSession = MediaSession.Builder(this, player).build()
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? = mediaSession

    override fun onDestroy() {
        // The player is released before the session that wraps it, and the field is nulled
        // afterwards so later onGetSession calls get null rather than a released session.
        mediaSession?.run {
            player.release()
            release()
        }
        mediaSession = null
        super.onDestroy()
    }
}
