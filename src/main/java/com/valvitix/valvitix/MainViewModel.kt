/*
 * Connects the UI to the node and settings repositories and to the VPN status store. Stored data
 * is exposed as StateFlows, and each user action runs in viewModelScope. Every outcome is reported
 * as a one-shot text through a buffered channel. Proxy health results live only in memory, keyed
 * by node id, and are cleared for nodes that are deleted or edited. It also assembles the VPN
 * start request and lists the launchable apps for the per-app rules screen.
 */
package com.valvitix.valvitix

import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valvitix.valvitix.data.EditNodeInput
import com.valvitix.valvitix.data.PerAppMode
import com.valvitix.valvitix.data.PerAppSettings
import com.valvitix.valvitix.network.HealthResult
import com.valvitix.valvitix.network.Socks5HealthChecker
import com.valvitix.valvitix.vpn.VpnStartRequest
import com.valvitix.valvitix.vpn.VpnStatusStore
import java.text.Collator
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainViewModel(application: Application) : AndroidViewModel(application) {
    private val app = application as MomoApplication
    private val nodesRepo = app.nodeRepository
    private val settingsRepo = app.settingsRepository

    /**
     * WhileSubscribed(5_000) keeps the repository flow collected for five seconds after the last
     * collector leaves, so a brief configuration change does not restart it. Until the first
     * emission the value is an empty list.
     */
    val nodes = nodesRepo.nodes.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    val groups = nodesRepo.groups.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())
    /**
     * Eagerly keeps .value current with no UI collecting, because deleteNode and buildStartRequest
     * read it directly. It is still null until the stored selection is first emitted.
     */
    val selectedNodeId = settingsRepo.selectedNodeId.stateIn(viewModelScope, SharingStarted.Eagerly, null)
    val perApp = settingsRepo.perApp.stateIn(viewModelScope, SharingStarted.Eagerly, PerAppSettings(PerAppMode.BYPASS_SELECTED, emptySet()))
    val vpnState = VpnStatusStore.state
    /** The start request awaiting VPN consent; held here so it outlives a recreated activity. */
    var pendingRequest: VpnStartRequest? = null

    /**
     * The whole map is replaced by testAll, and single entries are removed on delete or update.
     */
    private val mutableHealth = MutableStateFlow<Map<Long, HealthResult>>(emptyMap())
    val health: StateFlow<Map<Long, HealthResult>> = mutableHealth.asStateFlow()

    private val mutableTesting = MutableStateFlow(false)
    val testing: StateFlow<Boolean> = mutableTesting.asStateFlow()

    /**
     * receiveAsFlow hands each message to only one collector, once. Messages sent while nobody
     * collects wait in the buffer.
     */
    private val messagesChannel = Channel<String>(Channel.BUFFERED)
    val messages = messagesChannel.receiveAsFlow()

    /**
     * Sending happens inside a coroutine because send suspends when the buffer is full.
     */
    fun message(text: String) {
        viewModelScope.launch { messagesChannel.send(text) }
    }

    fun importClipboard(text: String?) {
        if (text.isNullOrBlank()) {
            message("剪贴板中没有节点信息")
            return
        }
        viewModelScope.launch {
            runCatching { nodesRepo.import(text) }
                .onSuccess { summary ->
                    val errors = if (summary.errors.isEmpty()) {
                        ""
                    } else {
                        "；失败 ${summary.errors.size} 条（" +
                            summary.errors.take(5).joinToString { "${it.line}行:${it.reason}" } + "）"
                    }
                    // Only the first five errors are spelled out as line and reason, but the count
                    // covers all of them. For example, eight failures report 8 and list five.
                    message("新增 ${summary.added} 条，更新 ${summary.updated} 条$errors")
                }
                .onFailure { message("导入失败：${it.message ?: "未知错误"}") }
        }
    }

    fun selectNode(id: Long, onSelected: () -> Unit = {}) {
        viewModelScope.launch {
            settingsRepo.selectNode(id)
            // The callback runs only after the selection has been written.
            onSelected()
        }
    }

    fun deleteNode(id: Long) {
        viewModelScope.launch {
            nodesRepo.deleteNode(id)
            mutableHealth.value = mutableHealth.value - id
            // Comparing against the cached selection clears it when the deleted node was the
            // selected one.
            if (selectedNodeId.value == id) settingsRepo.selectNode(null)
            message("节点已删除")
        }
    }

    fun assignGroup(nodeId: Long, groupId: Long?) {
        viewModelScope.launch {
            nodesRepo.assignGroup(nodeId, groupId)
            message("分组已更新")
        }
    }

    fun updateNode(input: EditNodeInput, onSaved: () -> Unit = {}) {
        viewModelScope.launch {
            nodesRepo.updateNode(input)
                .onSuccess {
                    // The old result no longer describes the edited node, so it is dropped.
                    mutableHealth.value = mutableHealth.value - input.id
                    message("节点已更新")
                    onSaved()
                }
                .onFailure { message(it.message ?: "更新节点失败") }
        }
    }

    fun createGroup(name: String, selectedNodes: List<Long>) {
        viewModelScope.launch {
            nodesRepo.createGroup(name, selectedNodes)
                .onSuccess { message("节点分组已创建") }
                .onFailure { message(it.message ?: "创建分组失败") }
        }
    }

    fun deleteGroup(id: Long) {
        viewModelScope.launch {
            nodesRepo.deleteGroup(id)
            message("分组已删除，节点已移到未分组")
        }
    }

    fun testAll() {
        // viewModelScope starts on Main.immediate, so the flag is set before this call returns. A
        // second tap is then ignored.
        if (mutableTesting.value) return
        viewModelScope.launch {
            mutableTesting.value = true
            // This reads a snapshot of the current list. Nodes whose connection data cannot be
            // read are skipped.
            val connections = nodes.value.mapNotNull { nodesRepo.connectionNode(it.id) }
            if (connections.isEmpty()) {
                message("请先添加节点")
                mutableTesting.value = false
                return@launch
            }
            // Assigning the whole map discards earlier results for nodes not tested this time.
            mutableHealth.value = Socks5HealthChecker.checkAll(connections)
            mutableTesting.value = false
        }
    }

    /**
     * Returns null after posting a message when no node is selected, its connection data cannot be
     * read, or ONLY_SELECTED has no packages.
     */
    suspend fun buildStartRequest(): VpnStartRequest? {
        val nodeId = selectedNodeId.value ?: run {
            message("请先选择一个节点")
            return null
        }
        val node = nodesRepo.connectionNode(nodeId) ?: run {
            message("无法读取节点凭据，请重新导入")
            return null
        }

        // Reading the repository flow directly gets the stored rules even if perApp still holds
        // its default.
        val rules = settingsRepo.perApp.first()
        if (rules.mode == PerAppMode.ONLY_SELECTED && rules.packages.isEmpty()) {
            message("仅代理所选应用模式至少需要选择一个应用")
            return null
        }
        return VpnStartRequest(node, rules)
    }

    fun saveRules(mode: PerAppMode, packages: Set<String>, onSaved: () -> Unit) {
        // The same rule as in buildStartRequest is applied here, so an ONLY_SELECTED rule with no
        // apps is never saved.
        if (mode == PerAppMode.ONLY_SELECTED && packages.isEmpty()) {
            message("仅代理所选应用模式至少需要选择一个应用")
            return
        }
        viewModelScope.launch {
            settingsRepo.savePerApp(PerAppSettings(mode, packages))
            message("代理规则已保存")
            onSaved()
        }
    }

    /**
     * Package manager queries block, so they run on the IO dispatcher.
     */
    suspend fun installedApps(): List<InstalledApp> = withContext(Dispatchers.IO) {
        val pm = getApplication<Application>().packageManager
        val intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // API 33 and later take ResolveInfoFlags; older versions only have the int-flag overload.
        val resolved = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            pm.queryIntentActivities(intent, PackageManager.ResolveInfoFlags.of(0))
        } else {
            @Suppress("DEPRECATION")
            pm.queryIntentActivities(intent, 0)
        }
        // Labels are ordered by Simplified Chinese collation rather than raw code points.
        val collator = Collator.getInstance(Locale.SIMPLIFIED_CHINESE)
        // An app with several launcher activities appears once, keeping the first resolved entry's
        // label and icon.
        resolved
            .mapNotNull { info ->
                val packageName = info.activityInfo.packageName
                // This app itself is left out of the list.
                if (packageName == getApplication<Application>().packageName) return@mapNotNull null
                InstalledApp(
                    label = info.loadLabel(pm).toString(),
                    packageName = packageName,
                    icon = info.loadIcon(pm)
                )
            }
            .distinctBy { it.packageName }
            .sortedWith { left, right -> collator.compare(left.label, right.label) }
    }
}
