package com.valsatix.filmbashqurghuch.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A followed channel, keyed by its UC id. lastCheckedAt is the time ChannelDao.markChecked stores
 * after the channel's feed was read.
 */
@Entity(tableName = "channels")
data class Channel(
    @PrimaryKey val channelId: String,
    val title: String,
    val description: String = "",
    val category: String = "",
    val uploadsPlaylistId: String = "",
    val channelLogoUrl: String = "",
    val lastCheckedAt: Long = 0,
)
