/*
 * Each emitted track triggers lyrics loading on the view model, while a null track clears the
 * lyrics.
 */
package com.evlerix.app.ui

import com.evlerix.app.data.model.Track

import kotlinx.coroutines.flow.FlowCollector

internal class LyricsTrackCollector(private val model: MainViewModel) : FlowCollector<Track?> {
	override suspend fun emit(t: Track?) {
		if (t != null) {
			model.loadLyrics(t)
		} else {
			model.lyrics.value = null
		}
	}
}
