/*
 * Keeps only the search results from the given online source; a null or empty source id returns
 * the list unchanged.
 */
package com.evlerix.app.ui

import com.evlerix.app.data.model.Track

internal class MainViewModelFilteredSearchResults {
	suspend operator fun invoke(searchResults: List<Track>, onlineSourceId: String?): List<Track> {
		return when {
			onlineSourceId.isNullOrEmpty() -> searchResults
			else -> searchResults.filter { t -> t.sourceId == onlineSourceId }
		}
	}
}
