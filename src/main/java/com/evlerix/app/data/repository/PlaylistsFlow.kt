/*
 * Adapts a flow of playlist entity lists into a flow of Playlist lists, converting each emission
 * through PlaylistsFlowCollector.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.PlaylistEntity
import com.evlerix.app.data.model.Playlist

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Converts DB flow to playlist model flow */
class PlaylistsFlow(private val source: Flow<List<PlaylistEntity>>) : Flow<List<Playlist>> {
    override suspend fun collect(collector: FlowCollector<List<Playlist>>) {
        // Each collect call subscribes to the source anew.
        source.collect(PlaylistsFlowCollector(collector))
    }
}
