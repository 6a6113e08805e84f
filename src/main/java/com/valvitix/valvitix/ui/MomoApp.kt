/*
 * Draws the whole UI in Compose around one MainViewModel. MomoApp hosts a three-route NavHost and
 * turns the view model's messages into snackbars. HomeScreen shows VPN status, actions, groups and
 * node cards, and RulesScreen edits the per-app proxy rules. Screens only read the view model's
 * state flows and call its methods; VPN start, stop, restart, clipboard reading and opening the
 * website arrive as callbacks. Dialog visibility and unsaved form input are local Compose state,
 * so they vanish when their screen or dialog leaves composition.
 */
package com.valvitix.valvitix.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valvitix.valvitix.InstalledApp
import com.valvitix.valvitix.MainViewModel
import com.valvitix.valvitix.data.EditNodeInput
import com.valvitix.valvitix.data.PerAppMode
import com.valvitix.valvitix.data.ProxyNode
import com.valvitix.valvitix.network.HealthResult
import com.valvitix.valvitix.vpn.VpnPhase

@Composable
fun MomoApp(
    viewModel: MainViewModel,
    onToggleVpn: () -> Unit,
    onRestartVpn: () -> Unit,
    onImportClipboard: () -> String?,
    onOpenWebsite: () -> Unit,
) {
    // The controller is remembered, so the back stack survives recomposition. HomeScreen navigates
    // by route string, and RulesScreen pops back.
    val navController = rememberNavController()
    val snackbar = remember { SnackbarHostState() }
    // Keyed on viewModel, so collection starts once. showSnackbar suspends until the snackbar goes
    // away, so messages appear one at a time and in order.
    LaunchedEffect(viewModel) { viewModel.messages.collect { snackbar.showSnackbar(it) } }
    Scaffold(snackbarHost = { SnackbarHost(snackbar) }, containerColor = MaterialTheme.colorScheme.background) { padding ->
        NavHost(navController, startDestination = Routes.HOME, modifier = Modifier.padding(padding)) {
            composable(Routes.HOME) {
                // The clipboard callback runs at click time, and its text, which may be null, goes
                // straight to importClipboard. The outcome shows up later as a message, as the
                // home test waits for.
                HomeScreen(viewModel, onToggleVpn, onRestartVpn, { viewModel.importClipboard(onImportClipboard()) }) {
                    navController.navigate(it)
                }
            }
            // A successful save pops back to home, which the rules test checks by waiting for the
            // home screen's import button.
            composable(Routes.RULES) { RulesScreen(viewModel) { navController.popBackStack() } }
            // The contact route is built inline: a title and a button that calls the website
            // callback; what happens without a browser is tested in HomeScreenTest.
            composable(Routes.CONTACT) {
                Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("联系我们", style = MaterialTheme.typography.titleLarge)
                    Button(onClick = onOpenWebsite) { Text("访问官网") }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun HomeScreen(
    viewModel: MainViewModel,
    onToggleVpn: () -> Unit,
    onRestartVpn: () -> Unit,
    onImport: () -> Unit,
    onNavigate: (String) -> Unit,
) {
    // Every state flow is collected at this level, so any emission recomposes the home list.
    val vpn by viewModel.vpnState.collectAsState()
    val nodes by viewModel.nodes.collectAsState()
    val groups by viewModel.groups.collectAsState()
    val selected by viewModel.selectedNodeId.collectAsState()
    val health by viewModel.health.collectAsState()
    val testing by viewModel.testing.collectAsState()
    // Holds the node whose edit dialog is open; null hides the dialog.
    var editing by remember { mutableStateOf<ProxyNode?>(null) }
    var creatingGroup by remember { mutableStateOf(false) }
    // STARTING, RUNNING and STOPPING all count as active, so the toggle offers stop during
    // transitions and start only after STOPPED or ERROR.
    val active = vpn.phase in setOf(VpnPhase.STARTING, VpnPhase.RUNNING, VpnPhase.STOPPING)

    // The first item carries the status card, the action buttons and the group rows; node cards
    // follow as separate items.
    LazyColumn(Modifier.fillMaxWidth(), contentPadding = PaddingValues(16.dp)) {
        item {
            Card(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
                Column(Modifier.padding(16.dp)) {
                    Text("VPN：${phaseText(vpn.phase)}", style = MaterialTheme.typography.titleLarge)
                    vpn.label?.let { Text(it) }
                    vpn.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        // The button only calls back; choosing between starting and stopping is
                        // left to the caller.
                        Button(onClick = onToggleVpn) { Text(if (active) "停止" else "启动") }
                        OutlinedButton(onClick = onRestartVpn) { Text("重启") }
                    }
                }
            }
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = onImport) { Text("从剪贴板导入") }
                // Disabled while testing is true, so a second run cannot start before the first
                // has reported.
                Button(onClick = viewModel::testAll, enabled = !testing) { Text(if (testing) "测试中…" else "测试全部") }
                OutlinedButton(onClick = { creatingGroup = true }) { Text("新建分组") }
                OutlinedButton(onClick = { onNavigate(Routes.RULES) }) { Text("代理规则") }
                OutlinedButton(onClick = { onNavigate(Routes.CONTACT) }) { Text("联系我们") }
            }
            // Each group gets a row with a delete button. As the repository test shows, deleting a
            // group ungroups its nodes instead of deleting them.
            groups.forEach { group ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("分组：${group.name}", Modifier.weight(1f))
                    TextButton(onClick = { viewModel.deleteGroup(group.id) }) { Text("删除分组") }
                }
            }
        }
        // Keying by node id keeps each card's remembered menu state with its own node when rows
        // are added or removed.
        items(nodes, key = { it.id }) { node ->
            NodeCard(
                node = node,
                selected = node.id == selected,
                health = health[node.id],
                groups = groups.map { it.id to it.name },
                viewModel = viewModel,
                onEdit = { editing = node },
            )
        }
    }
    // The dialog is composed only while editing is non-null. Its onDismiss clears the field, which
    // also discards the dialog's remembered input.
    editing?.let { node -> EditNodeDialog(node, viewModel) { editing = null } }
    // The new-group dialog follows the same pattern and receives every node so any of them can be
    // ticked.
    if (creatingGroup) CreateGroupDialog(nodes, viewModel) { creatingGroup = false }
}

@Composable
private fun NodeCard(
    node: ProxyNode,
    selected: Boolean,
    health: HealthResult?,
    groups: List<Pair<Long, String>>,
    viewModel: MainViewModel,
    onEdit: () -> Unit,
) {
    // Tracks whether this card's move-to-group menu is open.
    var moving by remember { mutableStateOf(false) }
    // Tapping anywhere on the card selects its node. The selected card gets a 2 dp green border
    // and a check mark in its group line.
    Card(
        Modifier.fillMaxWidth().padding(top = 8.dp).clickable { viewModel.selectNode(node.id) },
        border = if (selected) BorderStroke(2.dp, MomoGreen) else null,
    ) {
        Column(Modifier.padding(12.dp)) {
            Text("${node.host}:${node.port}", fontWeight = FontWeight.Bold)
            // The username is masked for display. In the home test a five-letter name shows its
            // first two letters, three stars and its last letter, and a two-letter name shows its
            // first letter and one star.
            Text("用户：${maskUsername(node.username)}  到期：${node.expiryDate}")
            // A null groupName, meaning the node is ungrouped, shows the ungrouped label.
            Text("分组：${node.groupName ?: "未分组"}" + if (selected) "  ✓ 已选择" else "")
            // No health line appears until the node has been tested.
            health?.let { Text(healthText(it), color = MomoBlueDark) }
            Row {
                TextButton(onClick = onEdit) { Text("编辑") }
                Box {
                    TextButton(onClick = { moving = true }) { Text("移动分组") }
                    // The menu lists an ungrouped entry with a null id first, then every group.
                    // Picking an entry closes the menu and calls assignGroup, where null ungroups
                    // the node.
                    DropdownMenu(expanded = moving, onDismissRequest = { moving = false }) {
                        (listOf<Pair<Long?, String>>(null to "未分组") + groups).forEach { (id, name) ->
                            DropdownMenuItem(text = { Text(name) }, onClick = {
                                moving = false
                                viewModel.assignGroup(node.id, id)
                            })
                        }
                    }
                }
                // Deletes at once with no confirmation. The home test shows that deleting the
                // selected node also clears the saved selection.
                TextButton(onClick = { viewModel.deleteNode(node.id) }) { Text("删除") }
            }
        }
    }
}

/**
 * Every field is kept as a string so the repository does the validation; for example, port "0"
 * comes back as an invalid-port error.
 */
@Composable
private fun EditNodeDialog(node: ProxyNode, viewModel: MainViewModel, onDismiss: () -> Unit) {
    var host by remember { mutableStateOf(node.host) }
    var port by remember { mutableStateOf(node.port.toString()) }
    var username by remember { mutableStateOf(node.username) }
    // Starts empty, and a blank password keeps the stored one, so saving without touching this
    // field leaves the password unchanged.
    var password by remember { mutableStateOf("") }
    var expiry by remember { mutableStateOf(node.expiryDate) }
    // Save passes onDismiss to updateNode instead of calling it, so whether and when the dialog
    // closes after saving is up to the view model. Cancel and a tap outside close it at once.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("编辑节点") },
        text = {
            Column {
                OutlinedTextField(host, { host = it }, label = { Text("主机") })
                OutlinedTextField(port, { port = it }, label = { Text("端口") })
                OutlinedTextField(username, { username = it }, label = { Text("用户名") })
                OutlinedTextField(password, { password = it }, label = { Text("密码（留空不修改）") })
                OutlinedTextField(expiry, { expiry = it }, label = { Text("到期日期") })
            }
        },
        confirmButton = {
            TextButton(onClick = { viewModel.updateNode(EditNodeInput(node.id, host, port, username, password, expiry), onDismiss) }) {
                Text("保存")
            }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * The group form shows a name field and one checkbox per node.
 */
@Composable
private fun CreateGroupDialog(nodes: List<ProxyNode>, viewModel: MainViewModel, onDismiss: () -> Unit) {
    var name by remember { mutableStateOf("") }
    // Holds the ids of ticked nodes. It starts empty, so a group can be created with no members.
    var chosen by remember { mutableStateOf(setOf<Long>()) }
    // The create button closes the dialog right after calling createGroup, whatever the result.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("新建分组") },
        text = {
            Column {
                OutlinedTextField(name, { name = it }, label = { Text("分组名称") })
                nodes.forEach { node ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // Ticking adds the id and unticking removes it, each time building a new
                        // set so Compose sees the change.
                        Checkbox(node.id in chosen, { chosen = if (it) chosen + node.id else chosen - node.id })
                        Text("${node.host}:${node.port}")
                    }
                }
            }
        },
        confirmButton = {
            TextButton(onClick = {
                viewModel.createGroup(name, chosen.toList())
                onDismiss()
            }) { Text("创建") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("取消") } },
    )
}

/**
 * Mode and app choices are edited as local copies and written only when saved.
 */
@Composable
private fun RulesScreen(viewModel: MainViewModel, onSaved: () -> Unit) {
    val saved by viewModel.perApp.collectAsState()
    // Keyed on saved, so local edits are replaced whenever the stored settings emit a new value.
    var mode by remember(saved) { mutableStateOf(saved.mode) }
    var chosen by remember(saved) { mutableStateOf(saved.packages) }
    // The app list starts empty and is filled once installedApps returns, running in the
    // composition's coroutine.
    val apps by produceState(emptyList<InstalledApp>()) { value = viewModel.installedApps() }
    LazyColumn(contentPadding = PaddingValues(16.dp)) {
        item {
            Text("代理规则", style = MaterialTheme.typography.titleLarge)
            // Offers two modes: proxy only the chosen apps, or proxy everything except them.
            listOf(PerAppMode.ONLY_SELECTED to "仅代理所选应用", PerAppMode.BYPASS_SELECTED to "绕过所选应用").forEach { (value, text) ->
                Row(Modifier.clickable { mode = value }, verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(mode == value, { mode = value })
                    Text(text)
                }
            }
            // Validation happens in the view model. The rules test shows an empty list in
            // only-selected mode refused with a message and the screen left open, while a valid
            // save calls onSaved.
            Button(onClick = { viewModel.saveRules(mode, chosen, onSaved) }) { Text("保存规则") }
        }
        // Shows one row per app returned by installedApps, keyed by package name; the test
        // supplies a launcher app.
        items(apps, key = { it.packageName }) { app ->
            val checked = app.packageName in chosen
            // checked is read at composition, so each tap flips the state shown and stores a new
            // set.
            val toggle = { chosen = if (checked) chosen - app.packageName else chosen + app.packageName }
            Row(Modifier.fillMaxWidth().clickable(onClick = toggle), verticalAlignment = Alignment.CenterVertically) {
                // The icon is converted to an ImageBitmap once per app and reused across
                // recompositions.
                Image(remember(app) { app.icon.toImageBitmap() }, null, Modifier.size(40.dp))
                Text(app.label, Modifier.weight(1f).padding(start = 12.dp))
                Checkbox(checked, { toggle() })
            }
        }
    }
}

/**
 * Maps each VPN phase to its status word. The when is exhaustive, so a new phase must be added
 * here before this compiles.
 */
private fun phaseText(phase: VpnPhase) = when (phase) {
    VpnPhase.STOPPED -> "已停止"
    VpnPhase.STARTING -> "正在连接"
    VpnPhase.RUNNING -> "已连接"
    VpnPhase.STOPPING -> "正在断开"
    VpnPhase.ERROR -> "出错"
}

/**
 * Available means the handshake and login finished. Reachable means a connection opened in the
 * given time but the handshake did not complete. The remaining cases carry no latency.
 */
private fun healthText(result: HealthResult) = when (result) {
    is HealthResult.Available -> "可用 ${result.latencyMs} ms"
    is HealthResult.Reachable -> "可连接 ${result.latencyMs} ms，握手未完成"
    HealthResult.AuthenticationFailed -> "认证失败"
    HealthResult.Timeout -> "超时"
    is HealthResult.Unreachable -> "不可达：${result.reason}"
}
