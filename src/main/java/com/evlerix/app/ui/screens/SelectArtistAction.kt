/*
 * Turns a bare artist name into an Artist, with the name given as both constructor arguments.
 */
package com.evlerix.app.ui.screens

import com.evlerix.app.data.model.Artist

internal class SelectArtistAction(val onSelectArtist: (Artist) -> Unit)

internal operator fun SelectArtistAction.invoke(artistName: String) { onSelectArtist(Artist(artistName, artistName)) }
