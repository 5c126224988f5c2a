/*
 * Turns position and duration into a 0..1 fraction, e.g. 30 of 120 gives 0.25; a duration of zero
 * or less gives 0.
 */
package com.evlerix.app.ui

internal class MainViewModelProgressFraction {
	suspend operator fun invoke(
		pos: Long,
		dur: Long,
	): Float {
		return (if (dur > 0) (pos.toFloat() / dur.toFloat()).coerceIn(0.0F, 1.0F) else 0.0F)
	}
}
