/*
 * Tests the repository layer against the real Room database and settings DataStore under
 * Robolectric: import parsing and merging, encryption at rest, edits, groups and settings
 * fallbacks. repo comes from the application each test gets, and FreshAppState clears the settings
 * first.
 */
package com.valvitix.valvitix.data

import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.test.core.app.ApplicationProvider
import com.valvitix.valvitix.FreshAppState
import com.valvitix.valvitix.MomoApplication
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NodeDataTest {
    @get:Rule
    val freshState = FreshAppState()
    private val app = ApplicationProvider.getApplicationContext<MomoApplication>()
    private val repo = app.nodeRepository

    /**
     * Returns only the error reasons, in line order, from the parser alone without touching the
     * database.
     */
    private fun reasons(text: String) = NodeImportParser.parse(text).errors.map { it.reason }

    @Test
    fun importAddsUpdatesAndReportsBadLines() = runBlocking {
        // The first import adds two new nodes, updates nothing and reports no errors.
        val first = repo.import("1.2.3.4|1080|alice|pw1|2026-12-31\nExample.com|443|bob|pw2|2027-01-01")
        assertEquals(ImportSummary(2, 0, emptyList()), first)
        val second = repo.import("1.2.3.4|1080|alice|pw9|2027-06-30\n\nbad line\nhost.example|0|carol|pw|2026-01-01\nhost.example|8080|carol|pw|2026-01-01")
        assertEquals(1, second.added)
        assertEquals(1, second.updated)
        assertEquals(listOf(ImportError(3, "应包含 5 个字段"), ImportError(4, "端口无效")), second.errors)
        val nodes = repo.nodes.first()
        // Hosts come back lower-cased, Example.com as example.com, in id order.
        assertEquals(listOf("1.2.3.4", "example.com", "host.example"), nodes.map { it.host })
        assertEquals("pw9", repo.connectionNode(nodes[0].id)!!.password)
        assertEquals("2027-06-30", nodes[0].expiryDate)
    }

    @Test
    fun parserRules() {
        // A leap day, a hyphen inside a label and port 65535 are all accepted.
        assertEquals(emptyList<String>(), reasons("10.0.0.1|1|u|p|2024-02-29\na-b.example.org|65535|u|p|2026-01-31"))
        assertEquals(listOf("应包含 5 个字段"), reasons("1.2.3.4|1080|u|p"))
        // Refused hosts: an octet over 255, a leading zero, a single label, a leading hyphen, an
        // underscore, a non-ASCII label, and only three numeric parts.
        val badHosts = listOf("256.1.1.1", "01.2.3.4", "localhost", "-a.example", "a_b.example", "例子.example", "1.2.3")
        badHosts.forEach { assertEquals(it, listOf("主机地址无效"), reasons("$it|1080|u|p|2026-01-01")) }
        // 65536 is one past the largest port, and a non-number also fails.
        assertEquals(listOf("端口无效", "端口无效"), reasons("a.example|65536|u|p|2026-01-01\na.example|x|u|p|2026-01-01"))
        // The first line has an empty username and the second an empty password; each yields its
        // own error.
        assertEquals(listOf("用户名不能为空", "密码不能为空"), reasons("a.example|1|| p|2026-01-01\na.example|1|u||2026-01-01"))
        // Each of the 86 characters takes 3 bytes in UTF-8, so the 258-byte password is refused as
        // too long.
        assertEquals(listOf("用户名或密码过长"), reasons("a.example|1|u|${"密".repeat(86)}|2026-01-01"))
        // February 30 is not a real date, and slashes are the wrong format.
        assertEquals(listOf("日期格式无效", "日期格式无效"), reasons("a.example|1|u|p|2026-02-30\na.example|1|u|p|2026/01/01"))
    }

    @Test
    fun credentialsAreStoredEncrypted() = runBlocking {
        repo.import("a.example|1080|alice|secret|2026-12-31")
        val row = repo.nodes.first().single()
        // The database and its write-ahead log are read as ISO-8859-1 so each byte maps to one
        // character, and neither may contain the username or password in the clear.
        val db = app.getDatabasePath("momo.db")
        val stored = listOf(db, File("$db-wal")).filter { it.exists() }.joinToString { it.readText(Charsets.ISO_8859_1) }
        assertFalse(stored.contains("alice") || stored.contains("secret"))
        // Read back through the repository, both credentials decrypt to the imported values.
        assertEquals(ConnectionNode(row.id, "a.example", 1080, "alice", "secret", "2026-12-31"), repo.connectionNode(row.id))
        // Text this cipher never produced must fail to decrypt.
        assertTrue(runCatching { CredentialCipher(app).decrypt("bm90IG91cnM=") }.isFailure)
    }

    @Test
    fun editKeepsBlankPasswordAndRefusesPipeAndDuplicates() = runBlocking {
        repo.import("a.example|1080|alice|secret|2026-12-31\nb.example|1080|bob|pw|2026-12-31")
        val (a, b) = repo.nodes.first()
        // A whitespace-only password counts as blank and keeps the old one, and the upper-case
        // host is stored lower-cased.
        assertTrue(repo.updateNode(EditNodeInput(a.id, "C.example", "2080", "alice2", " ", "2027-01-01")).isSuccess)
        assertEquals(ConnectionNode(a.id, "c.example", 2080, "alice2", "secret", "2027-01-01"), repo.connectionNode(a.id))
        // A pipe in any field is refused; the import text separates fields with the same
        // character.
        assertEquals("节点字段不能包含 |", repo.updateNode(EditNodeInput(a.id, "c.example", "2080", "a|b", "", "2027-01-01")).exceptionOrNull()?.message)
        // Giving b the same host, port and username that a now has is refused as a duplicate.
        assertEquals("已存在相同节点", repo.updateNode(EditNodeInput(b.id, "c.example", "2080", "alice2", "", "2027-01-01")).exceptionOrNull()?.message)
        // Port 0 fails with the same message that import uses.
        assertEquals("端口无效", repo.updateNode(EditNodeInput(b.id, "b.example", "0", "bob", "", "2027-01-01")).exceptionOrNull()?.message)
    }

    @Test
    fun groupNamesAndDeletingAGroup() = runBlocking {
        repo.import("a.example|1080|alice|secret|2026-12-31\nb.example|1080|bob|pw|2026-12-31")
        val ids = repo.nodes.first().map { it.id }
        // A blank name and a 31-character name are refused, because names are limited to 30
        // characters.
        val refused = listOf(" ", "x".repeat(31)).map { repo.createGroup(it, ids).exceptionOrNull()?.message }
        assertEquals(listOf("分组名称不能为空", "分组名称不能超过 30 个字符"), refused)
        // Surrounding spaces are trimmed, so the same name without them then counts as taken.
        val groupId = repo.createGroup(" 香港 ", ids).getOrThrow()
        assertEquals("分组名称已存在", repo.createGroup("香港", emptyList()).exceptionOrNull()?.message)
        assertEquals(listOf("香港", "香港"), repo.nodes.first().map { it.groupName })
        // Assigning null removes one node from the group and leaves the other in it.
        repo.assignGroup(ids[0], null)
        assertEquals(listOf(null, groupId), repo.nodes.first().map { it.groupId })
        // Deleting the group ungroups its nodes and removes the group row.
        repo.deleteGroup(groupId)
        assertEquals(listOf(null, null), repo.nodes.first().map { it.groupName })
        assertEquals(emptyList<NodeGroupEntity>(), repo.groups.first())
    }

    @Test
    fun unknownSavedModeReadsAsBypass() = runBlocking {
        // Writes a mode name that the enum does not have straight into the settings store.
        app.dataStore.edit { it[stringPreferencesKey("per_app_mode")] = "SOMETHING" }
        assertEquals(PerAppSettings(PerAppMode.BYPASS_SELECTED, emptySet()), app.settingsRepository.perApp.first())
        // After selecting id -1, the selection reads back as none.
        app.settingsRepository.selectNode(-1)
        assertNull(app.settingsRepository.selectedNodeId.first())
    }
}
