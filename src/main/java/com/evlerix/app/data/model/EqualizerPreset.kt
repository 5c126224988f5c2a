/*
 * Named equalizer preset holding one float value per band.
 */
package com.evlerix.app.data.model

data class EqualizerPreset(
    val name: String,
    val bands: FloatArray,
)
