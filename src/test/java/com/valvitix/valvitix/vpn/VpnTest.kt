/*
 * Drives MainActivity through Compose under Robolectric: it imports a node, saves per-app
 * settings, taps the buttons, then takes the service intent the app queued and hands it to a
 * MomoVpnService controller itself, since Robolectric never starts services on its own. Assertions
 * read the shared VpnStatusStore, the Tun2Socks stub's session and the entries recorded by
 * ShadowVpnServiceBuilder, so all three must be reset before each test.
 */
package com.valvitix.valvitix.vpn

import android.app.Activity
import android.content.Intent
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.valvitix.valvitix.FreshAppState
import com.valvitix.valvitix.MainActivity
import com.valvitix.valvitix.MomoApplication
import com.valvitix.valvitix.data.PerAppMode
import com.valvitix.valvitix.data.PerAppSettings
import com.valvitix.valvitix.waitForText
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import tun2socks.Tun2Socks

@RunWith(RobolectricTestRunner::class)
class VpnTest {
    /**
     * Order 0 makes this the outer rule, so it wraps the activity that the compose rule launches.
     */
    @get:Rule(order = 0)
    val freshState = FreshAppState()

    @get:Rule(order = 1)
    val compose = createAndroidComposeRule<MainActivity>()
    private val app get() = compose.activity.application as MomoApplication
    /**
     * Built on the first tap and reused afterwards, so a stop or restart reaches the same service
     * instance that was started.
     */
    private lateinit var service: ServiceController<MomoVpnService>

    /**
     * The status store and the shadow's companion fields are process-wide and keep values across
     * tests; a null prepare result means consent is already granted, so starting goes straight to
     * the service.
     */
    @Before
    fun reset() {
        VpnStatusStore.update(VpnState())
        ShadowVpnServiceBuilder.configured.clear()
        ShadowVpnServiceBuilder.establishFails = false
        ShadowVpnService.setPrepareResult(null)
    }

    /**
     * The import fields map to the session asserted later: host, port, username and password.
     */
    private fun selectNode(mode: PerAppMode = PerAppMode.BYPASS_SELECTED, packages: Set<String> = setOf("org.example.mail")) {
        runBlocking {
            app.nodeRepository.import("node.example|1080|alice|secret|2026-12-31")
            app.settingsRepository.savePerApp(PerAppSettings(mode, packages))
        }
        // Waits for the node to appear as host:port, clicks it, then waits for the "✓ 已选择" marker.
        compose.waitForText("node.example:1080")
        compose.onNodeWithText("node.example:1080").performClick()
        compose.waitForText("✓ 已选择", substring = true)
    }

    private fun nextServiceIntent(): Intent {
        // nextStartedService removes the intent it returns, so each queued intent is consumed
        // once; peek only checks without removing it.
        compose.waitUntil(10_000) { shadowOf(app).peekNextStartedService() != null }
        return shadowOf(app).nextStartedService
    }

    private fun tap(text: String) {
        compose.onNodeWithText(text).performClick()
        val intent = nextServiceIntent()
        service = if (::service.isInitialized) service.withIntent(intent) else Robolectric.buildService(MomoVpnService::class.java, intent).create()
        // Flags 0 and start id 1; the restart test later sends start id 2.
        service.startCommand(0, 1)
    }

    @Test
    fun startRunsOnlySelectedAppsThroughTheNodeAndStopEndsIt() {
        selectNode(PerAppMode.ONLY_SELECTED)
        tap("启动")
        // The node id is read back from the state because the id given on import is not known
        // here.
        assertEquals(VpnState(VpnPhase.RUNNING, VpnStatusStore.state.value.nodeId, "node.example:1080"), VpnStatusStore.state.value)
        assertEquals(listOf("node.example", "1080", "alice", "secret"), Tun2Socks.session!!.run { listOf(host, "$port", username, password) })
        assertTrue("allow org.example.mail" in ShadowVpnServiceBuilder.configured)
        // ONLY_SELECTED configures allowed apps only, with no disallow entries.
        assertTrue(ShadowVpnServiceBuilder.configured.none { it.startsWith("disallow") })
        assertEquals(1, shadowOf(service.get()).lastForegroundNotificationId)
        tap("停止")
        assertEquals(VpnPhase.STOPPED, VpnStatusStore.state.value.phase)
        assertNull(Tun2Socks.session)
    }

    @Test
    fun bypassSelectedAlsoExcludesThisApp() {
        selectNode()
        tap("启动")
        val disallowed = ShadowVpnServiceBuilder.configured.filter { it.startsWith("disallow") }
        // The comparison is order-sensitive: the selected package is disallowed first, then the
        // app's own package.
        assertEquals(listOf("disallow org.example.mail", "disallow com.valvitix.valvitix"), disallowed)
    }

    @Test
    fun refusedConsentStartsNothing() {
        val consent = Intent("android.net.vpn.PREPARE")
        // A non-null prepare result makes the app launch this intent for a result before starting
        // anything.
        ShadowVpnService.setPrepareResult(consent)
        selectNode()
        compose.onNodeWithText("启动").performClick()
        // The notification permission request is recorded too: wait for the consent request itself.
        compose.waitUntil(10_000) { shadowOf(compose.activity).peekNextStartedActivityForResult()?.intent == consent }
        // Cancelling consent must show the refusal text and leave no service intent queued.
        shadowOf(compose.activity).receiveResult(consent, Activity.RESULT_CANCELED, null)
        compose.waitForText("未获得 VPN 授权")
        assertNull(shadowOf(app).nextStartedService)
    }

    @Test
    fun failedEstablishEndsInError() {
        ShadowVpnServiceBuilder.establishFails = true
        selectNode()
        tap("启动")
        assertEquals(VpnPhase.ERROR, VpnStatusStore.state.value.phase)
        assertEquals("无法建立 VPN 接口", VpnStatusStore.state.value.error)
        // After establish() returns null the service stops itself as well as recording the error.
        assertTrue(shadowOf(service.get()).isStoppedBySelf)
    }

    @Test
    fun restartStopsAndStartsAgain() {
        selectNode()
        tap("启动")
        tap("重启")
        // Restart stops at once; the start intent only appears after the main looper advances 400
        // ms.
        assertEquals(VpnPhase.STOPPED, VpnStatusStore.state.value.phase)
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        val intent = nextServiceIntent()
        assertEquals(VpnExtras.ACTION_START, intent.action)
        service.withIntent(intent).startCommand(0, 2)
        assertEquals(VpnPhase.RUNNING, VpnStatusStore.state.value.phase)
    }

    @Test
    fun noSelectedNodeIsRefused() {
        // No node was imported or selected, so the start tap is refused before any service intent.
        compose.onNodeWithText("启动").performClick()
        compose.waitForText("请先选择一个节点")
        assertNull(shadowOf(app).nextStartedService)
    }
}
