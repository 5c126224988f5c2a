/*
 * Adapts a flow of song entity lists into a flow of track lists, converting each emission through
 * RecentHistoryFlowCollector.
 */
package com.evlerix.app.data.repository

import com.evlerix.app.data.local.SongEntity
import com.evlerix.app.data.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Converts recent songs flow to tracks */
class RecentHistoryFlow(private val source: Flow<List<SongEntity>>) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Each collect call subscribes to the source anew.
        source.collect(RecentHistoryFlowCollector(collector))
    }
}
