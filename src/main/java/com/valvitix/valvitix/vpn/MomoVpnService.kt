/*
 * Runs the VPN as a foreground service driven by intents. start packs a node's address,
 * credentials and per-app rules into extras, and onStartCommand turns them into a tun interface
 * whose descriptor goes to Tun2Socks. Every phase is published to VpnStatusStore. The tun field is
 * the only state: it is set once the interface exists and cleared when it is closed, so it tells
 * onDestroy whether a stop is still owed.
 */
package com.valvitix.valvitix.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.VpnService
import android.os.ParcelFileDescriptor
import androidx.core.app.NotificationCompat
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import com.valvitix.valvitix.data.PerAppMode
import tun2socks.Tun2Socks

/**
 * Routes the device's traffic, or the chosen apps' traffic, through the tun-to-SOCKS5 engine to
 * one node, and reports each phase to VpnStatusStore.
 */
class MomoVpnService : VpnService() {
    /**
     * The descriptor is owned and closed by this service; the engine receives only its raw fd
     * number.
     */
    private var tun: ParcelFileDescriptor? = null

    /**
     * A null intent or an unknown action does nothing. START_NOT_STICKY keeps the system from
     * recreating the service with a null intent after it is killed.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            VpnExtras.ACTION_START -> startVpn(intent)
            VpnExtras.ACTION_STOP -> {
                stopVpn()
                stopSelf()
            }
        }
        return START_NOT_STICKY
    }

    private fun startVpn(intent: Intent) {
        val host = intent.getStringExtra(VpnExtras.HOST).orEmpty()
        val port = intent.getIntExtra(VpnExtras.PORT, 0)
        // The node id falls back to -1 when missing. The host:port label also serves as the
        // session name and the notification title.
        val starting = VpnState(VpnPhase.STARTING, intent.getLongExtra(VpnExtras.NODE_ID, -1L), "$host:$port")
        VpnStatusStore.update(starting)
        // Runs before any setup, as a service launched with startForegroundService must promptly
        // do, so even the failure path is in the foreground and removes its own notification.
        startForeground(NOTIFICATION_ID, notification(starting.label.orEmpty(), intent.getStringExtra(VpnExtras.EXPIRY).orEmpty()))
        try {
            // One /32 address and a default route send all IPv4 traffic into the tunnel, and a
            // single DNS server is given for lookups made inside it.
            val builder = Builder()
                .addAddress("10.8.0.2", 32)
                .addRoute("0.0.0.0", 0)
                .addDnsServer("8.8.8.8")
                .setSession(starting.label.orEmpty())
            val packages = intent.getStringArrayExtra(VpnExtras.PACKAGES).orEmpty().toList()
            // Any mode other than ONLY_SELECTED, including a missing extra, is treated as bypass.
            // With packages [mail], only-selected lets just mail in, while bypass lets everything
            // in except mail and this app. In only-selected mode this app is not on the allowed
            // list, so its own node connection stays outside the tunnel as well.
            if (intent.getStringExtra(VpnExtras.MODE) == PerAppMode.ONLY_SELECTED.name) {
                packages.forEach { builder.addAllowedApplication(it) }
            } else {
                // This app's own connection to the node must not enter the tunnel.
                (packages + packageName).forEach { builder.addDisallowedApplication(it) }
            }
            // establish returns null when the app is not, or is no longer, prepared as the VPN
            // app; here that becomes the ERROR state.
            val established = builder.establish() ?: throw IllegalStateException("无法建立 VPN 接口")
            // Stored before the engine starts, so a failure inside Tun2Socks.start still closes
            // the interface.
            tun = established
            Tun2Socks.start(
                established.fd,
                host,
                port,
                intent.getStringExtra(VpnExtras.USER).orEmpty(),
                intent.getStringExtra(VpnExtras.PASS).orEmpty(),
            )
            VpnStatusStore.update(starting.copy(phase = VpnPhase.RUNNING))
        } catch (error: Exception) {
            // Called even if the engine never started, and always before the descriptor it reads
            // from is closed.
            Tun2Socks.stop()
            closeTun()
            // Keeps the node id and label. The message falls back to a fixed text when the
            // exception has none.
            VpnStatusStore.update(starting.copy(phase = VpnPhase.ERROR, error = error.message ?: "VPN 启动失败"))
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
            stopSelf()
        }
    }

    /**
     * The order matters: STOPPING is shown first, the engine stops before its descriptor is
     * closed, and only then is the state reset to a fresh VpnState.
     */
    private fun stopVpn() {
        // Copies the current state so the node id and label stay visible while stopping.
        VpnStatusStore.update(VpnStatusStore.state.value.copy(phase = VpnPhase.STOPPING))
        Tun2Socks.stop()
        closeTun()
        ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE)
        VpnStatusStore.update(VpnState())
    }

    private fun closeTun() {
        // A failing close is ignored, and the field is cleared either way so a later call does not
        // close it again.
        runCatching { tun?.close() }
        tun = null
    }

    override fun onDestroy() {
        // A service stopped after an error keeps the ERROR state.
        if (tun != null) stopVpn()
        super.onDestroy()
    }

    /**
     * Creating a channel that already exists leaves it unchanged, so this is safe to repeat on
     * every start. The notification is low importance and ongoing, so it stays for as long as the
     * tunnel runs.
     */
    private fun notification(label: String, expiry: String): Notification {
        (getSystemService(NOTIFICATION_SERVICE) as NotificationManager)
            .createNotificationChannel(NotificationChannel(CHANNEL_ID, "VPN", NotificationManager.IMPORTANCE_LOW))
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_lock_lock)
            .setContentTitle(label)
            .setContentText("到期时间：$expiry")
            .setOngoing(true)
            .build()
    }

    companion object {
        private const val CHANNEL_ID = "vpn"
        private const val NOTIFICATION_ID = 1

        /**
         * The node's credentials travel in the intent extras, and the package set becomes a string
         * array that startVpn reads back with getStringArrayExtra.
         */
        fun start(context: Context, request: VpnStartRequest) {
            val node = request.node
            val intent = Intent(context, MomoVpnService::class.java)
                .setAction(VpnExtras.ACTION_START)
                .putExtra(VpnExtras.NODE_ID, node.id)
                .putExtra(VpnExtras.HOST, node.host)
                .putExtra(VpnExtras.PORT, node.port)
                .putExtra(VpnExtras.USER, node.username)
                .putExtra(VpnExtras.PASS, node.password)
                .putExtra(VpnExtras.EXPIRY, node.expiryDate)
                .putExtra(VpnExtras.MODE, request.perApp.mode.name)
                .putExtra(VpnExtras.PACKAGES, request.perApp.packages.toTypedArray())
            // Launching this way requires the service to call startForeground soon after, which
            // startVpn does as its first step after publishing STARTING.
            ContextCompat.startForegroundService(context, intent)
        }

        /**
         * Stop goes through onStartCommand with the stop action. If no instance is running, one is
         * created, runs the stop path and stops itself.
         */
        fun stop(context: Context) {
            context.startService(Intent(context, MomoVpnService::class.java).setAction(VpnExtras.ACTION_STOP))
        }
    }
}
