// Stand-in for the VPN device under Robolectric, which has none: a shadow of VpnService.Builder
// (registered in robolectric.properties) that records what the service configured and gives
// establish() a real descriptor, or null when a test sets establishFails.
package com.valvitix.valvitix.vpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {
    @RealObject
    private lateinit var real: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int) = record("address $address/$prefixLength")

    @Implementation
    fun addRoute(address: String, prefixLength: Int) = record("route $address/$prefixLength")

    @Implementation
    fun addDnsServer(address: String) = record("dns $address")

    @Implementation
    fun setSession(session: String) = record("session $session")

    /**
     * Records any package without checks, unlike VpnService.Builder, which throws when the package
     * isn't installed or disallowed applications were already added.
     */
    @Implementation
    fun addAllowedApplication(packageName: String) = record("allow $packageName")

    @Implementation
    fun addDisallowedApplication(packageName: String) = record("disallow $packageName")

    @Implementation
    fun establish(): ParcelFileDescriptor? = if (establishFails) null else
        ParcelFileDescriptor.open(File.createTempFile("tun", null), ParcelFileDescriptor.MODE_READ_WRITE)

    private fun record(entry: String): VpnService.Builder {
        configured += entry
        return real
    }

    companion object {
        val configured = mutableListOf<String>()
        var establishFails = false
    }
}
