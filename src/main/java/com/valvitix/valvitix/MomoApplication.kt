/*
 * Builds the shared Room database and the node and settings repositories lazily, so nothing is
 * opened until a view model first asks for a repository. After that, both repositories live as
 * long as the process.
 */
package com.valvitix.valvitix

import android.app.Application
import androidx.room.Room
import com.valvitix.valvitix.data.AppDatabase
import com.valvitix.valvitix.data.CredentialCipher
import com.valvitix.valvitix.data.NodeRepository
import com.valvitix.valvitix.data.SettingsRepository

/**
 * Holds the one database and the repositories that every view model shares.
 */
class MomoApplication : Application() {
    /**
     * Built on first access through nodeRepository. Tests open the same momo.db name through
     * getDatabasePath.
     */
    private val database by lazy { Room.databaseBuilder(this, AppDatabase::class.java, "momo.db").build() }
    val nodeRepository by lazy { NodeRepository(database, CredentialCipher(this)) }
    val settingsRepository by lazy { SettingsRepository(this) }
}
