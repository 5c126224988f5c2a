/*
 * Builds the main view model for the lifecycle provider, passing in the repository, playback
 * manager and preferences this factory holds.
 */
package com.evlerix.app.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import com.evlerix.app.data.local.UserPreferences
import com.evlerix.app.data.repository.MusicRepository
import com.evlerix.app.playback.PlaybackManager

class MainViewModelFactory(
    private val repository: MusicRepository,
    private val playbackManager: PlaybackManager,
    private val preferences: UserPreferences,
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Whatever class is requested, a new MainViewModel is built and cast to T.
        return MainViewModel(repository, playbackManager, preferences) as T
    }
}
