/*
 * Lists the download formats for a video, and returns an empty list if the lookup throws.
 */
package com.valsatix.filmbashqurghuch.domain

import com.valsatix.filmbashqurghuch.network.FilmDownloader

suspend fun FilmRepository.listFormats(videoId: String): List<FilmDownloader.DownloadFormat> =
    runCatching { FilmDownloader.listFormats(videoId) }.getOrDefault(emptyList())
