/*
 * Drives MainActivity under Robolectric through four flows: clipboard import with masking,
 * selection and deletion; Test All against a local SOCKS5 stub; saving per-app rules; and the
 * contact button with and without a browser. The rule order runs FreshAppState before the activity
 * launches, so each test starts with cleared settings and a new view model.
 */
package com.valvitix.valvitix

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valvitix.valvitix.data.PerAppMode
import com.valvitix.valvitix.data.PerAppSettings
import java.net.ServerSocket
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class HomeScreenTest {
    /**
     * Order 0 runs this rule's before() ahead of the compose rule that launches the activity.
     */
    @get:Rule(order = 0)
    val freshState = FreshAppState()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    /**
     * Gives access to the running application, used to reach the repositories directly.
     */
    private val app get() = compose.activity.application as MomoApplication

    private val clipboard get() = compose.activity.getSystemService(ClipboardManager::class.java)!!

    /**
     * Puts the text on the clipboard and then presses the import button, which reads the clipboard
     * at click time.
     */
    private fun importFromClipboard(text: String) {
        clipboard.setPrimaryClip(ClipData.newPlainText("nodes", text))
        compose.onNodeWithText("从剪贴板导入").performClick()
    }

    @Test
    fun importFromClipboardListsNodesWithMaskedUsernames() {
        // The clipboard is still empty here, so the first import reports that it found no node
        // data.
        compose.onNodeWithText("从剪贴板导入").performClick()
        compose.waitForText("剪贴板中没有节点信息")
        importFromClipboard("a.example|1080|alice|pw|2026-12-31\nb.example|443|bo|pw|2027-01-01\nbad")
        compose.waitForText("新增 2 条，更新 0 条；失败 1 条（3行:应包含 5 个字段）")
        compose.onNodeWithText("用户：al***e  到期：2026-12-31").assertExists()
        compose.onNodeWithText("用户：b*  到期：2027-01-01").assertExists()
        compose.onNodeWithText("a.example:1080").performClick()
        compose.waitForText("✓ 已选择", substring = true)
        // An exact-text match skips the group delete buttons, and index 0 is the first card,
        // a.example.
        compose.onAllNodesWithText("删除")[0].performClick()
        compose.waitForText("节点已删除")
        compose.onNodeWithText("a.example:1080").assertDoesNotExist()
        // Deleting the selected node must also clear the saved selection.
        assertEquals(null, runBlocking { app.settingsRepository.selectedNodeId.first() })
    }

    @Test
    fun testAllReportsEachNodeAgainstASocks5Peer() {
        // Port 0 lets the system pick a free port for the stub.
        val server = ServerSocket(0)
        thread(isDaemon = true) {
            // runCatching ends the loop quietly once close makes accept throw.
            runCatching {
                while (true) server.accept().use { socket ->
                    val input = socket.getInputStream()
                    val output = socket.getOutputStream()
                    // Reads the 2-byte greeting, then as many method bytes as its second byte
                    // gives.
                    input.readNBytes(input.readNBytes(2)[1].toInt())
                    // Answers as SOCKS version 5 and chooses method 2, username and password
                    // login.
                    output.write(byteArrayOf(5, 2))
                    // Skips the login version byte, then reads the length-prefixed username and
                    // password.
                    input.read()
                    val user = String(input.readNBytes(input.read()))
                    val pass = String(input.readNBytes(input.read()))
                    // Status 0 accepts only the first node's credentials. Any other pair gets 1,
                    // which the app shows as an authentication failure.
                    output.write(byteArrayOf(1, if (user == "alice" && pass == "right") 0 else 1))
                }
            }
        }
        // Two nodes on the same stub that differ only in credentials, so one must test available
        // and the other must fail its login.
        importFromClipboard("127.0.0.1|${server.localPort}|alice|right|2026-12-31\n127.0.0.1|${server.localPort}|alice2|wrong|2026-12-31")
        compose.waitForText("新增 2 条，更新 0 条")
        compose.onNodeWithText("测试全部").performClick()
        compose.waitForText("可用", substring = true)
        compose.waitForText("认证失败")
        server.close()
    }

    @Test
    fun rulesListLauncherAppsAndRefuseAnEmptyOnlySelectedList() {
        // Builds a fake launcher entry that installedApps is expected to list under its label.
        val info = ResolveInfo().apply {
            nonLocalizedLabel = "示例邮件"
            activityInfo = ActivityInfo().apply {
                packageName = "org.example.mail"
                name = "org.example.mail.Main"
                applicationInfo = ApplicationInfo().apply { packageName = "org.example.mail" }
            }
        }
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        shadowOf(app.packageManager).addResolveInfoForIntent(launcher, info)
        compose.onNodeWithText("代理规则").performClick()
        compose.waitForText("示例邮件")
        // Choosing only-selected with no app ticked must be refused.
        compose.onNodeWithText("仅代理所选应用").performClick()
        compose.onNodeWithText("保存规则").performClick()
        compose.waitForText("仅代理所选应用模式至少需要选择一个应用")
        // Ticking the app and saving succeeds, and the screen returns home.
        compose.onNodeWithText("示例邮件").performClick()
        compose.onNodeWithText("保存规则").performClick()
        compose.waitForText("从剪贴板导入")
        val saved = runBlocking { app.settingsRepository.perApp.first() }
        assertEquals(PerAppSettings(PerAppMode.ONLY_SELECTED, setOf("org.example.mail")), saved)
    }

    @Test
    fun contactOpensTheWebsiteOrSaysThereIsNoBrowser() {
        compose.onNodeWithText("联系我们").performClick()
        // With activity checking on, starting an activity that nothing handles throws, so the app
        // must show its no-browser message. Turning checking off lets the next start be recorded.
        shadowOf(app).checkActivities(true)
        compose.onNodeWithText("访问官网").performClick()
        compose.waitForText("没有可用的浏览器")
        shadowOf(app).checkActivities(false)
        compose.onNodeWithText("访问官网").performClick()
        // The recorded intent must be a VIEW of the website address.
        val opened = shadowOf(app).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals(Uri.parse("https://www.homepage.example"), opened.data)
    }
}
