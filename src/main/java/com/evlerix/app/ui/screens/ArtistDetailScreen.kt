/*
 * Shows an artist's page: a scrolling list of header, top tracks, albums, videos, featured and
 * similar-artist sections, under a top bar that fades in as the list scrolls. The screen starts
 * from the Artist it is given, then asks the view model for the artist's profile and swaps in
 * fetched tracks, artwork and similar artists. If no tracks are known, it builds the track list
 * from the history and trending flows by matching artist names. Albums, hero artwork and the
 * listener label are all derived from that track list and the artist, so they update whenever it
 * changes.
 */
package com.evlerix.app.ui.screens

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.evlerix.app.R
import com.evlerix.app.data.model.Album
import com.evlerix.app.data.model.Artist
import com.evlerix.app.data.model.Track
import com.evlerix.app.data.model.sanitizeTrackTitle
import com.evlerix.app.ui.MainViewModel

@Composable
fun ArtistDetailScreen(
    artist: Artist,
    viewModel: MainViewModel,
    onNavigateBack: () -> Unit,
    onPlayTrack: () -> Unit,
    onNavigateToAlbum: (Album) -> Unit = {},
    onNavigateToArtist: ((Artist) -> Unit)? = null
) {
    // MainContent passes the player route as onPlayTrack; the sections below take it under this name.
    val onNavigateToPlayer = onPlayTrack
    val context = LocalContext.current
    val trendingTracks by viewModel.trendingTracks.collectAsState()
    val historyTracks by viewModel.historyTracks.collectAsState()
    val currentTrackState = viewModel.currentTrack.collectAsState()
    val currentTrack by currentTrackState
    val favoriteTracksState = viewModel.favoriteTracks.collectAsState()
    val favoriteTracks by favoriteTracksState
    // These holders are keyed on artist.id, so opening a different artist resets them to that
    // artist's values, while the loading effect below is keyed on artist.name.
    val loadedTracks = remember(artist.id) { mutableStateOf(artist.topTracks) }
    val artistArtwork = remember(artist.id) { mutableStateOf(artist.artworkUrl) }
    val loadedSimilarArtists = remember(artist.id) { mutableStateOf(artist.similarArtists) }
    // Starts as loading only when the artist came without top tracks, so a prefilled artist shows
    // its tracks at once rather than a placeholder.
    val isLoadingTracks = remember(artist.id) { mutableStateOf(artist.topTracks.isEmpty()) }
    val isFollowing = remember(artist.id) { mutableStateOf(false) }
    // Not keyed, so an open menu is not reset by a change of artist alone.
    val showOptionsMenu = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // derivedStateOf turns the scroll position into a boolean, so the screen recomposes only when
    // it flips. It is true once any item after the header is at the top, or once the header has
    // scrolled more than 240 pixels.
    val isScrolled by remember { derivedStateOf { listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 240 } }
    // Fades the bar from transparent to a near-opaque dark colour as isScrolled changes, instead
    // of switching at once.
    val topBarBgColor by animateColorAsState(
        targetValue = if (isScrolled) Color(0xF20A0A0A) else Color.Transparent,
        label = "artist_topbar_bg"
    )

    // Reruns when the artist name changes and is cancelled when the screen leaves composition.
    LaunchedEffect(artist.name) {
        // Seeds the state from the passed artist before the fetch, so something can show while the
        // profile loads.
        if (artist.topTracks.isNotEmpty()) {
            loadedTracks.value = artist.topTracks
            if (artist.similarArtists.isNotEmpty()) loadedSimilarArtists.value = artist.similarArtists
            isLoadingTracks.value = false
        } else {
            isLoadingTracks.value = true
        }
        try {
            // The pair's first part carries details (artwork and similar artists) and its second
            // carries top tracks.
            val profilePair = viewModel.getArtistProfile(artist.name)
            val details = profilePair.first
            val topTracks = profilePair.second
            // Fetched tracks are used only when none are known yet, so tracks passed in with the
            // artist are never replaced.
            if (loadedTracks.value.isEmpty()) loadedTracks.value = topTracks
            // Empty artwork or empty similar lists from the profile are ignored, so a sparse
            // response never blanks data already shown.
            if (details.artworkUrl.isNotEmpty()) artistArtwork.value = details.artworkUrl
            if (details.similarArtists.isNotEmpty()) loadedSimilarArtists.value = details.similarArtists
        } catch (_: Exception) {}
        isLoadingTracks.value = false
    }

    // Recomputed when the artist, the loaded tracks or either flow changes. Loaded tracks win;
    // otherwise history and trending tracks whose artist name contains the searched name, or is
    // contained in it, are used. For example "Luna" matches a track by "Luna Sol", and "luna sol"
    // matches a track credited to "Luna".
    val artistTracks = remember(artist, loadedTracks.value, trendingTracks, historyTracks) {
        val list = if (loadedTracks.value.isNotEmpty()) loadedTracks.value
        else (historyTracks + trendingTracks).filter { track ->
            val searchName = artist.name.lowercase().trim()
            val tName = track.artist.lowercase().trim()
            tName.contains(searchName) || searchName.contains(tName)
        }
        // Duplicates are matched on cleaned title plus artist, ignoring case and outer spaces, and
        // the first copy is kept. History comes before trending in the fallback, so the history
        // copy survives.
        list.distinctBy {
            sanitizeTrackTitle(it.title).lowercase().trim() + "_" + it.artist.lowercase().trim()
        }
    }

    // Fetched or passed artwork wins; otherwise the first track with artwork is used; otherwise
    // the URL is empty.
    val heroImageUrl = remember(artistArtwork.value, artistTracks) {
        val url = artistArtwork.value
        if (url.isEmpty()) artistTracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl ?: ""
        else url
    }
    // Derived only from the name's hash, so the same artist always shows the same figure across
    // recompositions and visits.
    val monthlyListenersStr = remember(artist.name) {
        val hash = artist.name.hashCode()
        val base = (Math.abs(hash) % 650 + 320) // Varía de 320K a 969K
        "${base}K oyentes mensuales"
    }
    // Groups tracks by trimmed album name, leaving out blank names and "Dispositivo" in any case.
    // For example three tracks on "Norte" and two on "Sur" give two albums with trackCount 3 and
    // 2. Each album uses its first track artwork, or else the hero image.
    val artistAlbums = remember(artistTracks, heroImageUrl) {
        val grouped = artistTracks.filter { !it.album.isBlank() && !it.album.equals("Dispositivo", ignoreCase = true) }.groupBy { it.album.trim() }
        val list = grouped.map { (albumTitle, tracks) ->
            val synthId = "${artist.name}_$albumTitle"
            Album(
                id = synthId,
                title = albumTitle,
                artist = artist.name,
                artworkUrl = tracks.firstOrNull { it.artworkUrl.isNotEmpty() }?.artworkUrl ?: heroImageUrl,
                year = "2026",
                trackCount = tracks.size
            )
        }
        // When no track has a usable album name, one album stands in, titled after the first track
        // or the artist and counting a single track, so the albums row is never empty.
        if (list.isEmpty()) {
            listOf(Album("${artist.name}_single", artistTracks.firstOrNull()?.cleanTitle ?: artist.name, artist.name, heroImageUrl, "2026", 1))
        } else list
    }

    // The loaded list wins; the passed artist's list is the fallback when the loaded one is empty.
    val similarArtists = remember(loadedSimilarArtists.value, artist.similarArtists) {
        if (loadedSimilarArtists.value.isNotEmpty()) loadedSimilarArtists.value else artist.similarArtists
    }

    Box(
        modifier = Modifier.fillMaxSize().background(Color(0xFF0A0A0A)),
        contentAlignment = Alignment.TopStart
    ) {
        // The bottom padding leaves 140dp of space under the last item.
        LazyColumn(
            state = listState,
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(bottom = 140.dp)
        ) {
            // The header sections are always shown, even with no tracks, so the page keeps its
            // shape while loading.
            item { ArtistHeader(heroImageUrl, context, artist, artistTracks, viewModel, onNavigateToPlayer, monthlyListenersStr) }
            item { with(ArtistHeroItem(viewModel, artist, context, onNavigateToPlayer, heroImageUrl)) { Invoke() } }
            item { with(ArtistTracksHeaderItem(artistTracks, viewModel, onNavigateToPlayer)) { Invoke() } }

            // With no tracks the placeholder takes the flag itself and reads its current value to
            // choose between loading and empty.
            if (artistTracks.isEmpty()) {
                item { ArtistTracksPlaceholder(isLoadingTracks) }
            } else {
                // Only five rows are listed, but each row gets the full artistTracks list. Items
                // are keyed by id, and LazyColumn needs those keys to be unique within the five.
                val limitedTracks = artistTracks.take(5)
                items(limitedTracks, key = { it.id }) { track ->
                    TopTrackItem(track = track, viewModel = viewModel, artistTracks = artistTracks, onNavigateToPlayer = onNavigateToPlayer, currentTrack = currentTrack, favoriteTracks = favoriteTracks)
                }
            }

            if (artistAlbums.isNotEmpty()) {
                item { with(ArtistAlbumsRow(artistAlbums, onNavigateToAlbum, context)) { invoke() } }
            }
            if (artistTracks.isNotEmpty()) {
                // Passes the State holders rather than their values, so the reads happen inside
                // that section.
                item { PopularVideosItem(artistTracks, viewModel, onNavigateToPlayer, currentTrackState, favoriteTracksState)(this) }
            }

            item { ArtistDetailFeaturedRow(artist, artistTracks, heroImageUrl, viewModel, onNavigateToPlayer, context)(this) }

            if (similarArtists.isNotEmpty()) {
                // onNavigateToArtist may be null, and the section receives it as it is.
                item { SimilarArtistsSection(similarArtists, onNavigateToArtist, context) }
            }
        }

        // Barra Superior Animada y Transparente
        Surface(
            modifier = Modifier.fillMaxWidth().align(Alignment.TopCenter),
            color = topBarBgColor
        ) {
            Row(
                modifier = Modifier.fillMaxWidth().statusBarsPadding().height(56.dp).padding(horizontal = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Surface(
                    modifier = Modifier.size(40.dp).clip(CircleShape).clickable(onClick = onNavigateBack),
                    shape = CircleShape, color = Color(0x33FFFFFF)
                ) {
                    Icon(imageVector = Icons.Default.ArrowBack, contentDescription = "Atrás", tint = Color.White, modifier = Modifier.padding(8.dp))
                }
                
                // The weight lets the artist summary fill the space between the back button and
                // the follow controls while the bar is scrolled.
                AnimatedVisibility(
                    visible = isScrolled,
                    enter = fadeIn(),
                    exit = fadeOut(),
                    modifier = Modifier.weight(1f).padding(horizontal = 12.dp)
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(10.dp)
                    ) {
                        // The same artwork as the header, fetched or taken from a track.
                        AsyncImage(model = heroImageUrl, contentDescription = null, modifier = Modifier.size(34.dp).clip(CircleShape).background(Color(0xFF1A1A1A)), contentScale = ContentScale.Crop,
                            error = painterResource(R.drawable.artwork_placeholder), fallback = painterResource(R.drawable.artwork_placeholder))
                        // The weighted column takes the remaining width, so a long name is cut
                        // with an ellipsis instead of pushing the avatar off.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(text = artist.name, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Black, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                            Text(text = monthlyListenersStr, style = MaterialTheme.typography.labelSmall, color = Color.White.copy(0.6f), maxLines = 1)
                        }
                    }
                }

                // Takes the free width while the summary is hidden, keeping the follow controls
                // pinned to the right edge.
                if (!isScrolled) Spacer(Modifier.weight(1f))

                Surface(modifier = Modifier.clip(RoundedCornerShape(50)), shape = RoundedCornerShape(50), color = Color(0x33FFFFFF)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Following is held only in this screen's remembered state and is toggled
                        // with no ripple, because indication is null.
                        Surface(
                            modifier = Modifier.height(40.dp).clip(RoundedCornerShape(50)).clickable(
                                interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                                indication = null
                            ) { isFollowing.value = !isFollowing.value },
                            color = if (isFollowing.value) Color.White else Color(0xFF1ED760)
                        ) {
                            Box(modifier = Modifier.padding(horizontal = 12.dp), contentAlignment = Alignment.Center) {
                                Text(text = if (isFollowing.value) "Siguiendo" else "Seguir", style = MaterialTheme.typography.labelSmall, fontWeight = FontWeight.ExtraBold, color = if (isFollowing.value) Color.Black else Color.White, maxLines = 1)
                            }
                        }
                        // Only opens the menu; the DropdownMenu below closes it through
                        // onDismissRequest or its items.
                        Surface(
                            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(50)).clickable(
                                interactionSource = remember { androidx.compose.foundation.interaction.MutableInteractionSource() },
                                indication = null
                            ) { showOptionsMenu.value = true },
                            shape = RoundedCornerShape(50), color = Color.Transparent
                        ) {
                            Box(modifier = Modifier.padding(6.dp), contentAlignment = Alignment.Center) {
                                Icon(imageVector = Icons.Default.MoreVert, contentDescription = "Opciones", tint = Color.White, modifier = Modifier.size(20.dp))
                            }
                        }
                    }

                    // Every item closes the menu first. The radio item navigates to the player once
                    // the radio has started; the share item opens the share sheet.
                    DropdownMenu(expanded = showOptionsMenu.value, onDismissRequest = { showOptionsMenu.value = false }, modifier = Modifier.background(Color(0xFF1E1E1E))) {
                        // Runs the options menu's content in the DropdownMenu's column scope, with
                        // showOptionsMenu passed in so its items can close the menu.
                        ArtistOptionsMenu(viewModel, artist, onNavigateToPlayer, context, showOptionsMenu)(this)
                        // Clears following directly instead of toggling it, so choosing it when
                        // not following changes nothing.
                        DropdownMenuItem(text = { Text("Dejar de seguir", color = Color.White, style = MaterialTheme.typography.bodyMedium) }, onClick = { isFollowing.value = false; showOptionsMenu.value = false })
                        // Only closes the menu.
                        DropdownMenuItem(text = { Text("Informe", color = Color.White, style = MaterialTheme.typography.bodyMedium) }, onClick = { showOptionsMenu.value = false })
                    }
                }
            }
        }
    }
}
