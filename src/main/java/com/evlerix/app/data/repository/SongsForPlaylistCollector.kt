/*
 * Adapts a collector of tracks to receive song entity lists, converting each emitted list with
 * toTrack before forwarding it.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track
import kotlinx.coroutines.flow.FlowCollector

internal class SongsForPlaylistCollector(
    private val collector: FlowCollector<List<Track>>
) : FlowCollector<List<SongEntity>> {
    override suspend fun emit(value: List<SongEntity>) {
        collector.emit(value.map { song -> song.toTrack() })
    }
}
