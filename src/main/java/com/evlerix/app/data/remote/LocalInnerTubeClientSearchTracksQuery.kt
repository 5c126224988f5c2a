package com.evlerix.app.data.remote

import com.evlerix.app.data.model.Track

private suspend fun LocalInnerTubeClient.searchTracks(query: String, limit: Int): List<Track> {
val q = query.trim()
// A blank query returns an empty list without sending any request.
if (q.isEmpty()) return emptyList()
// Search with the songs filter first, then fall back to an unfiltered search
val result = performSearchRequest(q, "EgWKAQIIAWoMEAMQBBAJEA4QChAF", limit)
if (result.isNotEmpty()) return result
return performSearchRequest(q, null, limit)
}
