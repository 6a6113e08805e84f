/*
 * Keeps proxy nodes and their groups in the Room database, storing credentials only as
 * CredentialCipher output alongside a SHA-256 fingerprint of the username so rows can be matched
 * without decrypting. Imports and edits both pass text through NodeImportParser, then look up a
 * row by host, port and fingerprint inside a transaction to choose insert, update or rejection.
 * Reads decrypt on the way out.
 */
package com.valvitix.valvitix.data

import androidx.room.withTransaction
import java.security.MessageDigest
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

class NodeRepository(private val db: AppDatabase, private val cipher: CredentialCipher) {
    /**
     * A row whose username fails to decrypt is dropped by runCatching, so the emitted list can be
     * shorter than the table; passwords are never decrypted here.
     */
    val nodes: Flow<List<ProxyNode>> = db.nodeDao().observeRows().map { rows ->
        rows.mapNotNull { row -> runCatching { ProxyNode(row.id, row.host, row.port, cipher.decrypt(row.usernameEncrypted), row.expiryDate, row.groupId, row.groupName) }.getOrNull() }
    }
    val groups: Flow<List<NodeGroupEntity>> = db.groupDao().observeAll()

    suspend fun import(text: String): ImportSummary {
        val result = NodeImportParser.parse(text)
        var added = 0; var updated = 0
        // One transaction covers the whole batch, so a node repeated within the same text finds
        // the row inserted moments earlier and is counted as updated.
        db.withTransaction {
            for (node in result.valid) {
                val fingerprint = fingerprint(node.username)
                val existing = db.nodeDao().findIdentity(node.host, node.port, fingerprint)
                if (existing == null) {
                    db.nodeDao().insert(ProxyNodeEntity(host = node.host, port = node.port, usernameEncrypted = cipher.encrypt(node.username), passwordEncrypted = cipher.encrypt(node.password), usernameFingerprint = fingerprint, expiryDate = node.expiryDate)); added++
                } else {
                    db.nodeDao().update(existing.copy(usernameEncrypted = cipher.encrypt(node.username), passwordEncrypted = cipher.encrypt(node.password), expiryDate = node.expiryDate, updatedAt = System.currentTimeMillis())); updated++
                }
            }
        }
        // Parser errors are reported in the summary rather than thrown.
        return ImportSummary(added, updated, result.errors)
    }

    suspend fun connectionNode(id: Long): ConnectionNode? {
        val row = db.nodeDao().get(id) ?: return null
        // Null covers both a missing row and a decryption failure.
        return runCatching { ConnectionNode(row.id, row.host, row.port, cipher.decrypt(row.usernameEncrypted), cipher.decrypt(row.passwordEncrypted), row.expiryDate) }.getOrNull()
    }

    suspend fun updateNode(input: EditNodeInput): Result<Unit> = runCatching {
        db.withTransaction {
            val old = db.nodeDao().get(input.id) ?: throw IllegalArgumentException("节点不存在或已删除")
            // Fields are rejoined with | for the parser below, so a | inside a field would shift
            // the columns.
            if (listOf(input.host, input.port, input.username, input.password, input.expiryDate).any { it.contains('|') }) throw IllegalArgumentException("节点字段不能包含 |")
            // A blank password keeps the stored one.
            val password = input.password.ifBlank { cipher.decrypt(old.passwordEncrypted) }
            val parsed = NodeImportParser.parse("${input.host}|${input.port}|${input.username}|$password|${input.expiryDate}")
            if (parsed.errors.isNotEmpty()) throw IllegalArgumentException(parsed.errors.firstOrNull()?.reason ?: "节点信息无效")
            // With no errors the single line should yield one node; single() would otherwise
            // throw, and runCatching turns that into a failure.
            val valid = parsed.valid.single()
            val fingerprint = fingerprint(valid.username)
            val duplicate = db.nodeDao().findIdentity(valid.host, valid.port, fingerprint)
            // Matching its own row is allowed, so an edit that keeps host, port and username
            // passes.
            if (duplicate != null && duplicate.id != old.id) throw IllegalArgumentException("已存在相同节点")
            db.nodeDao().update(old.copy(host = valid.host, port = valid.port, usernameEncrypted = cipher.encrypt(valid.username), passwordEncrypted = if (input.password.isBlank()) old.passwordEncrypted else cipher.encrypt(valid.password), usernameFingerprint = fingerprint, expiryDate = valid.expiryDate, updatedAt = System.currentTimeMillis()))
        }
    }

    /**
     * The name is trimmed and must be 1 to 30 characters; uniqueness is checked inside the
     * transaction, and every rejection becomes Result.failure.
     */
    suspend fun createGroup(name: String, nodeIds: List<Long>): Result<Long> = runCatching {
        val clean = name.trim()
        if (clean.isEmpty()) throw IllegalArgumentException("分组名称不能为空")
        if (clean.length > 30) throw IllegalArgumentException("分组名称不能超过 30 个字符")
        db.withTransaction {
            if (db.groupDao().findByName(clean) != null) throw IllegalArgumentException("分组名称已存在")
            val id = db.groupDao().insert(NodeGroupEntity(name = clean))
            if (nodeIds.isNotEmpty()) db.nodeDao().assignGroup(nodeIds, id)
            id
        }
    }

    suspend fun assignGroup(nodeId: Long, groupId: Long?) = db.nodeDao().assignGroup(listOf(nodeId), groupId)
    /**
     * Nodes are detached before the group row is deleted, both in one transaction.
     */
    suspend fun deleteGroup(groupId: Long) = db.withTransaction { db.nodeDao().clearGroup(groupId); db.groupDao().delete(groupId) }
    suspend fun deleteNode(id: Long) = db.nodeDao().delete(id)

    // Hex-encoded SHA-256 of the username.
    private fun fingerprint(username: String): String =
        MessageDigest.getInstance("SHA-256").digest(username.toByteArray()).joinToString("") { "%02x".format(it) }
}
