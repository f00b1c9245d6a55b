/*
 * Room access to the channels table: a Flow for the UI, one-shot reads, insert-or-replace, delete
 * and a single-column timestamp update.
 */
package com.valsatix.filmbashqurghuch.data

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface ChannelDao {

    @Query("SELECT * FROM channels ORDER BY title COLLATE NOCASE")
    fun observeChannels(): Flow<List<Channel>>

    @Query("SELECT * FROM channels")
    suspend fun getAll(): List<Channel>

    /**
     * REPLACE overwrites a row with the same channelId, so re-inserting a channel resets every
     * field, lastCheckedAt included, to the passed values.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertChannel(channel: Channel)

    @Query("SELECT * FROM channels WHERE channelId = :id")
    suspend fun getById(id: String): Channel?

    @Delete
    suspend fun deleteChannel(channel: Channel)

    /**
     * Changes only lastCheckedAt; an unknown id matches no row and nothing happens.
     */
    @Query("UPDATE channels SET lastCheckedAt = :time WHERE channelId = :id")
    suspend fun markChecked(id: String, time: Long)
}
