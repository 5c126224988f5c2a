/*
 * When invoked, seeks playback to the line's timeMs, but only if the current lyrics are synced.
 * lyricsState must be non-null at that moment, or the !! throws.
 */
package com.evlerix.app.ui.screens

import androidx.compose.runtime.State
import com.evlerix.app.data.model.LyricLine
import com.evlerix.app.data.model.Lyrics
import com.evlerix.app.ui.MainViewModel

class SeekToLyricLine(
    private val viewModel: MainViewModel,
    private val line: LyricLine,
    private val lyricsState: State<Lyrics?>
) : () -> Unit {
    override fun invoke() {
        val lyrics = lyricsState.value!!
        if (lyrics.isSynced) {
            viewModel.seekTo(line.timeMs)
        }
    }
}
