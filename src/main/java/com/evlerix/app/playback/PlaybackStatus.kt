/*
 * Lists the playback states the player can report to its observers.
 */
package com.evlerix.app.playback

enum class PlaybackStatus { IDLE, BUFFERING, PLAYING, PAUSED, ERROR }
