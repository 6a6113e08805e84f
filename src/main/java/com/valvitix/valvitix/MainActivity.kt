/*
 * Hosts the Compose UI and turns its button callbacks into VPN service start and stop calls.
 * Toggle and restart read the current phase from VpnStatusStore, ask the view model for a start
 * request, and pass it to prepareAndStart. When the system still needs user consent for the VPN,
 * the request waits in viewModel.pendingRequest until the consent result callback starts the
 * service or reports the refusal. Notification permission is requested once at creation.
 */
package com.valvitix.valvitix

import android.Manifest
import android.app.Activity
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.activity.viewModels
import androidx.core.content.ContextCompat
import androidx.lifecycle.lifecycleScope
import com.valvitix.valvitix.ui.MomoApp
import com.valvitix.valvitix.ui.MomoTheme
import com.valvitix.valvitix.vpn.MomoVpnService
import com.valvitix.valvitix.vpn.VpnPhase
import com.valvitix.valvitix.vpn.VpnStartRequest
import com.valvitix.valvitix.vpn.VpnStatusStore
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {
    private val viewModel: MainViewModel by viewModels()
    /**
     * Reads and then clears the pending request, so each request is used at most once; a refused
     * dialog or a missing request shows a message instead of starting.
     */
    private val vpnPermission = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        val request = viewModel.pendingRequest
        viewModel.pendingRequest = null
        if (result.resultCode == Activity.RESULT_OK && request != null) {
            MomoVpnService.start(this, request)
        } else {
            viewModel.message("未获得 VPN 授权")
        }
    }
    /**
     * The result is ignored, so the app runs the same whether or not notifications are granted.
     */
    private val notificationPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestNotificationPermission()
        setContent {
            MomoTheme {
                MomoApp(
                    viewModel = viewModel,
                    onToggleVpn = ::toggleVpn,
                    onRestartVpn = ::restartVpn,
                    onImportClipboard = ::readClipboard,
                    onOpenWebsite = ::openWebsite,
                )
            }
        }
    }

    private fun toggleVpn() {
        // STARTING, RUNNING and STOPPING all count as active and stop the service; any other phase
        // starts a new connection.
        when (VpnStatusStore.state.value.phase) {
            VpnPhase.STARTING, VpnPhase.RUNNING, VpnPhase.STOPPING -> MomoVpnService.stop(this)
            else -> lifecycleScope.launch {
                // A null request aborts the start without any further step.
                val request = viewModel.buildStartRequest() ?: return@launch
                prepareAndStart(request)
            }
        }
    }

    private fun restartVpn() {
        // Restart is a no-op unless the VPN is STARTING or RUNNING.
        if (VpnStatusStore.state.value.phase !in setOf(VpnPhase.STARTING, VpnPhase.RUNNING)) return
        MomoVpnService.stop(this)
        lifecycleScope.launch {
            // Give the service time to stop before starting it again
            delay(350)
            val request = viewModel.buildStartRequest() ?: return@launch
            prepareAndStart(request)
        }
    }

    private fun prepareAndStart(request: VpnStartRequest) {
        // prepare returns null when consent is already granted, otherwise an intent for the system
        // consent dialog.
        val permissionIntent = VpnService.prepare(this)
        if (permissionIntent == null) {
            MomoVpnService.start(this, request)
        } else {
            viewModel.pendingRequest = request
            vpnPermission.launch(permissionIntent)
        }
    }

    private fun readClipboard(): String? {
        val manager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        // Returns the first clip item as text, or null when there is no clip or it has no items.
        return manager.primaryClip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.coerceToText(this)?.toString()
    }

    private fun openWebsite() {
        // Failure, such as no app handling the view intent, is caught and shown as a message.
        runCatching {
            startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.homepage.example")))
        }.onFailure {
            viewModel.message("没有可用的浏览器")
        }
    }

    private fun requestNotificationPermission() {
        // The runtime permission exists only from API 33, so older devices and already-granted
        // cases skip the request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) !=
                PackageManager.PERMISSION_GRANTED
        ) {
            notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        }
    }
}
