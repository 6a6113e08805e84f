/*
 * Stores one named group; Room generates the id on insert when it is left at 0.
 */
package com.valvitix.valvitix.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "node_groups")
data class NodeGroupEntity(
    @PrimaryKey(autoGenerate = true)
    val id: Long = 0,
    val name: String,
)
