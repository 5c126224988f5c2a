/*
 * Renders an artist's albums section inside a lazy list: a bold heading followed by a horizontally
 * scrolling row of album cards, each showing cropped cover art above a one-line title. Tapping a
 * card hands that album to the navigation callback. The class holds the album list, the callback
 * and the Context used to build image requests. Its invoke is an extension on LazyItemScope, so it
 * can only be called from within a lazy list item block.
 */
package com.evlerix.app.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.foundation.layout.padding
import coil.compose.AsyncImage
import coil.request.ImageRequest
import com.evlerix.app.R
import com.evlerix.app.data.model.Album

internal class ArtistAlbumsRow(
    private val artistAlbums: List<Album>,
    private val onNavigateToAlbum: (Album) -> Unit,
    private val context: Context
) {
    @Composable
    operator fun LazyItemScope.invoke() {
        Text(
            "Álbumes y Sencillos",
            Modifier.padding(start = 16.dp, top = 22.dp, end = 16.dp, bottom = 12.dp),
            Color.White,
            20.sp,
            fontWeight = FontWeight.Bold
        )
        // Items are keyed by album id so scroll position and item state follow each album when the
        // list changes; Compose rejects duplicate keys, so two albums sharing an id would fail
        // here.
        LazyRow(
            contentPadding = PaddingValues(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(14.dp)
        ) { items(items = artistAlbums, key = { it.id }) { album ->
            Column(
                Modifier.width(148.dp).clickable { onNavigateToAlbum(album) },
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // A blank artworkUrl becomes null so Coil shows the fallback placeholder without a
                // request, while a failed load shows the same image through error. size(296) asks
                // for 296 pixels, twice the 148 dp card width in number, whatever the screen
                // density.
                AsyncImage(
                    model = ImageRequest.Builder(context)
                        .data(album.artworkUrl.ifBlank { null })
                        .size(296)
                        .build(),
                    contentDescription = album.title,
                    error = painterResource(R.drawable.artwork_placeholder),
                    fallback = painterResource(R.drawable.artwork_placeholder),
                    modifier = Modifier.size(148.dp).clip(RoundedCornerShape(8.dp)),
                    contentScale = ContentScale.Crop
                )
                // maxLines = 1 clips long titles to a single line.
                Text(
                    album.title,
                    maxLines = 1,
                    color = Color.White,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        } }
    }
}
