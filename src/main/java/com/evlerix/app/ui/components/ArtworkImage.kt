package com.evlerix.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import coil.compose.AsyncImage
import com.evlerix.app.R

/** Cropped artwork, with the plain placeholder when there is none or it fails to load. */
@Composable
fun ArtworkImage(model: Any?, contentDescription: String?, modifier: Modifier) {
    AsyncImage(
        model = model,
        contentDescription = contentDescription,
        contentScale = ContentScale.Crop,
        error = painterResource(R.drawable.artwork_placeholder),
        fallback = painterResource(R.drawable.artwork_placeholder),
        modifier = modifier
    )
}
