/*
 * Presents a flow of song entities as a flow of tracks. Each collect runs the source through
 * SongsForPlaylistCollector, which converts every emission.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class SongsForPlaylistFlow(
    private val source: Flow<List<SongEntity>>
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        source.collect(SongsForPlaylistCollector(collector))
    }
}
