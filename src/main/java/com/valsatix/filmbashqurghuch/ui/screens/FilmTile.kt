package com.valsatix.filmbashqurghuch.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.outlined.CheckCircle
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.PlayArrow
import androidx.compose.material.icons.outlined.RemoveDone
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.ColorPainter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valsatix.filmbashqurghuch.R
import com.valsatix.filmbashqurghuch.data.Film
import com.valsatix.filmbashqurghuch.data.WatchState
import com.valsatix.filmbashqurghuch.util.TextSanitizer
import com.valsatix.filmbashqurghuch.util.formatViews
import com.valsatix.filmbashqurghuch.util.timeAgo
import java.util.Locale

/**
 * One film in a list: 16:9 thumbnail with its duration, title, channel, views and age, and a
 * progress bar under the thumbnail when progressFraction is given. A click passes the videoId.
 */
@Composable
fun FilmTile(context: Context, film: Film, onOpen: (String) -> Unit, progressFraction: Float?) {
    val placeholder = MaterialTheme.colorScheme.surfaceVariant
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clickable { onOpen(film.videoId) }
            .padding(horizontal = 12.dp, vertical = 8.dp)
    ) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(12.dp))
                .background(placeholder)
        ) {
            FilmThumbnail(film, placeholder)
            if (film.durationSec > 0) {
                Text(
                    text = formatDuration(film.durationSec),
                    color = Color.White,
                    style = MaterialTheme.typography.labelSmall,
                    modifier = Modifier
                        .align(Alignment.BottomEnd)
                        .padding(6.dp)
                        .background(Color.Black.copy(alpha = 0.75f), RoundedCornerShape(4.dp))
                        .padding(horizontal = 4.dp, vertical = 1.dp)
                )
            }
            if (progressFraction != null) {
                LinearProgressIndicator(
                    progress = { progressFraction.coerceIn(0f, 1f) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .align(Alignment.BottomCenter)
                )
            }
        }
        Text(
            text = remember(film.title) { TextSanitizer.sanitizeUiText(film.title) },
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.SemiBold,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(top = 8.dp)
        )
        if (film.channelTitle.isNotBlank()) {
            Text(
                text = TextSanitizer.sanitizeUiText(film.channelTitle),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        val views = stringResource(R.string.views_count, formatViews(film.viewCount))
        // A film without a date (0) shows its views only.
        val age = if (film.publishedAt > 0) " • " + timeAgo(context, film.publishedAt) else ""
        Text(
            text = views + age,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            maxLines = 1
        )
    }
}

/** The watch progress to draw on a tile: only a half-watched film has one. */
internal fun watchProgressOf(film: Film): Float? =
    film.watchProgress.takeIf { film.watchState == WatchState.PARTIAL }

/**
 * The actions under a tile: play, mark watched, mark unwatched (once it was started or watched),
 * like and download. The screen passes the handlers (view model or repository based).
 */
@Composable
internal fun FilmActionRow(
    film: Film,
    onPlay: () -> Unit,
    onMarkWatched: () -> Unit,
    onMarkUnwatched: () -> Unit,
    onToggleLiked: () -> Unit,
    onDownload: () -> Unit
) {
    Row(
        modifier = Modifier.padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(onClick = onPlay) {
            Icon(Icons.Outlined.PlayArrow, contentDescription = stringResource(R.string.film_play))
        }
        if (film.watchState != WatchState.WATCHED) {
            IconButton(onClick = onMarkWatched) {
                Icon(Icons.Outlined.CheckCircle, contentDescription = stringResource(R.string.film_mark_watched))
            }
        }
        if (film.watchState != WatchState.UNWATCHED) {
            IconButton(onClick = onMarkUnwatched) {
                Icon(Icons.Outlined.RemoveDone, contentDescription = stringResource(R.string.film_mark_unwatched))
            }
        }
        IconButton(onClick = onToggleLiked) {
            Icon(
                if (film.liked) Icons.Filled.Favorite else Icons.Outlined.FavoriteBorder,
                contentDescription = stringResource(if (film.liked) R.string.film_unlike else R.string.film_like),
                tint = if (film.liked) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        IconButton(onClick = onDownload) {
            Icon(Icons.Outlined.Download, contentDescription = stringResource(R.string.film_download))
        }
    }
}

/** 75 -> "1:15", 3_725 -> "1:02:05". */
internal fun formatDuration(seconds: Int): String {
    val h = seconds / 3600
    val m = seconds % 3600 / 60
    val s = seconds % 60
    return if (h > 0) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

/** The film's thumbnail, cropped to fill its box, with the placeholder colour until it loads. */
@Composable
internal fun FilmThumbnail(film: Film, placeholder: Color) {
    AsyncImage(
        model = film.thumbnail,
        contentDescription = null,
        placeholder = ColorPainter(placeholder),
        error = ColorPainter(placeholder),
        contentScale = ContentScale.Crop,
        modifier = Modifier.fillMaxSize()
    )
}
