/*
 * Reads and writes the group table: a live list of all groups in id order, a lookup by exact name,
 * an insert that returns the new row id, and a delete by id.
 */
package com.valvitix.valvitix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface GroupDao {
    @Query("SELECT * FROM node_groups ORDER BY id")
    fun observeAll(): Flow<List<NodeGroupEntity>>

    @Query("SELECT * FROM node_groups WHERE name = :name LIMIT 1")
    suspend fun findByName(name: String): NodeGroupEntity?

    @Insert
    suspend fun insert(group: NodeGroupEntity): Long

    /**
     * Removes only the group row. Nodes that still carry this id are ungrouped separately by
     * NodeDao.clearGroup.
     */
    @Query("DELETE FROM node_groups WHERE id = :id")
    suspend fun delete(id: Long)
}
