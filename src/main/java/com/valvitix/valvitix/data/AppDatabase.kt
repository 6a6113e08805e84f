/*
 * Declares the Room schema of two tables, nodes and groups, and hands out a DAO for each; the
 * schema is version 1 and is not exported.
 */
package com.valvitix.valvitix.data

import androidx.room.Database
import androidx.room.RoomDatabase

@Database(entities = [ProxyNodeEntity::class, NodeGroupEntity::class], version = 1, exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun nodeDao(): NodeDao
    abstract fun groupDao(): GroupDao
}
