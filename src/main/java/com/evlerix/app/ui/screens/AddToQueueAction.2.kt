package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Track
import com.evlerix.app.ui.MainViewModel

internal class AddToQueueAction(val viewModel: MainViewModel, val track: Track)

/**
 * Delegates to the view model and holds no state of its own.
 */
internal operator fun AddToQueueAction.invoke() { viewModel.addToQueue(track) }
