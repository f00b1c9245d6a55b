package com.valsatix.filmbashqurghuch.network

import com.valsatix.filmbashqurghuch.data.Film

data class ParsedFeed(
    val films: List<Film>,
    val shortVideoIds: List<String>, // Short videolarning videoId lari
)
