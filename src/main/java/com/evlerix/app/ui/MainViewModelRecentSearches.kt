/*
 * Streams a user's recent searches into the collector, read from preferences under the storage key
 * the repository derives from the profile, which may be null.
 */
package com.evlerix.app.ui

import com.evlerix.app.data.model.UserProfile

import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.emitAll

internal class MainViewModelRecentSearches(private val model: MainViewModel) {
	suspend operator fun invoke(collector: FlowCollector<List<String>>, user: UserProfile?) {
		collector.emitAll(
			model.preferences.getRecentSearches(
				model.repository.getUserStorageKey(
					user,
				),
			),
		)
	}
}
