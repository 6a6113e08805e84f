/*
 * Reads and writes the node table. observeRows is the live list the UI shows, joined with group
 * names. get and findIdentity each load a single row, and the update queries change group
 * membership in bulk. A node's identity for findIdentity is host, port and the usernameFingerprint
 * column, not the stored username.
 */
package com.valvitix.valvitix.data

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update
import kotlinx.coroutines.flow.Flow

@Dao
interface NodeDao {
    /**
     * The LEFT JOIN keeps nodes whose groupId is null or matches no group; their groupName comes
     * back null.
     */
    @Query(
        "SELECT n.*, g.name AS groupName FROM proxy_nodes n " +
            "LEFT JOIN node_groups g ON g.id = n.groupId ORDER BY n.id",
    )
    fun observeRows(): Flow<List<NodeRow>>

    @Query("SELECT * FROM proxy_nodes WHERE id = :id")
    suspend fun get(id: Long): ProxyNodeEntity?

    @Query("SELECT * FROM proxy_nodes WHERE host = :host AND port = :port AND usernameFingerprint = :fingerprint LIMIT 1")
    suspend fun findIdentity(host: String, port: Int, fingerprint: String): ProxyNodeEntity?

    @Insert
    suspend fun insert(node: ProxyNodeEntity): Long

    /**
     * Replaces every column of the row with the same primary key, so callers must pass a complete
     * entity, such as one loaded through get.
     */
    @Update
    suspend fun update(node: ProxyNodeEntity)

    // A null groupId ungroups the nodes.
    @Query("UPDATE proxy_nodes SET groupId = :groupId WHERE id IN (:ids)")
    suspend fun assignGroup(ids: List<Long>, groupId: Long?)

    /**
     * Ungroups every node in one group in a single statement, for a group that is being deleted.
     */
    @Query("UPDATE proxy_nodes SET groupId = NULL WHERE groupId = :groupId")
    suspend fun clearGroup(groupId: Long)

    @Query("DELETE FROM proxy_nodes WHERE id = :id")
    suspend fun delete(id: Long)
}
