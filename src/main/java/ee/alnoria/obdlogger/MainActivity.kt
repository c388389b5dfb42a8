/*
 * Entry activity that can start the recorder service for the armed adapter from the settings store
 * when launched with the extra, then always shows the Compose app.
 */
package ee.alnoria.obdlogger

import android.Manifest
import android.bluetooth.BluetoothManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.calculateEndPadding
import androidx.compose.foundation.layout.calculateStartPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLayoutDirection
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import ee.alnoria.obdlogger.analysis.BatteryReport
import ee.alnoria.obdlogger.backup.BackupResult
import ee.alnoria.obdlogger.backup.RestoreResult
import ee.alnoria.obdlogger.log.LogFiles
import ee.alnoria.obdlogger.nostr.NostrAccount
import ee.alnoria.obdlogger.nostr.RelayStatus
import ee.alnoria.obdlogger.nostr.RelayStore
import ee.alnoria.obdlogger.report.HtmlReport
import ee.alnoria.obdlogger.service.Recorder
import ee.alnoria.obdlogger.service.RecorderService
import ee.alnoria.obdlogger.settings.SettingsStore
import ee.alnoria.obdlogger.ui.AboutScreen
import ee.alnoria.obdlogger.ui.AccountActions
import ee.alnoria.obdlogger.ui.AccountScreen
import ee.alnoria.obdlogger.ui.BatteryScreen
import ee.alnoria.obdlogger.ui.DashboardScreen
import ee.alnoria.obdlogger.ui.FaultsScreen
import ee.alnoria.obdlogger.ui.HelpScreen
import ee.alnoria.obdlogger.ui.HeroFullScreen
import ee.alnoria.obdlogger.ui.LogsScreen
import ee.alnoria.obdlogger.ui.PairedAdapter
import ee.alnoria.obdlogger.ui.SettingsMenuScreen
import ee.alnoria.obdlogger.ui.SettingsSection
import ee.alnoria.obdlogger.ui.SettingsSectionScreen
import ee.alnoria.obdlogger.vehicle.VehicleStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When launched with EXTRA_START_RECORDING, start the recorder right away
        // for the armed adapter, if one is set.
        if (intent?.getBooleanExtra(EXTRA_START_RECORDING, false) == true) {
            val adapter = SettingsStore.current.armedAdapter
            if (adapter != null) {
                RecorderService.start(this, adapter)
            }
        }
        // Reached on every launch, including when the extra was absent or no adapter was armed.
        setContent { ObdLoggerApp() }
    }

    companion object {
        /** Intent extra asking the activity to start recording on launch. */
        const val EXTRA_START_RECORDING = "start_recording"
    }
}

/*
 * Builds the app's whole Compose UI. It turns the flows of Recorder, SettingsStore, VehicleStore,
 * NostrAccount and RelayStore into state, and adds local UI state for the current tab, the open
 * settings page, the tab to return to and full-screen mode. Effects react to recorder state: they
 * append hero gauge samples, re-list log files and run the battery analysis on the IO dispatcher
 * while the Battery tab is shown. Screen callbacks go to RecorderService, the stores, LogFiles or
 * coroutines in the composition scope. The private helpers at the end handle clipboard, links,
 * toasts, runtime permissions and the list of bonded Bluetooth devices.
 */

/**
 * Only the adapter's address is saved under this key in this preferences file, so after a restart
 * the adapter's name is unknown until the paired list is read.
 */
private const val PREFS = "obdlogger"
private const val KEY_ADAPTER = "adapter_address"

/** How many recent hero gauge values the dashboard keeps. */
private const val HISTORY_SAMPLES = 150

/**
 * The entry screen: the tab scaffold, the settings pages opened over the
 * Account tab, and the full-screen hero gauge.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AppScaffold() {
    val context = LocalContext.current
    // Remembered so the preferences lookup runs once, not on every recomposition.
    val prefs = remember { context.getSharedPreferences(PREFS, Context.MODE_PRIVATE) }
    val state by Recorder.state.collectAsStateWithLifecycle()
    val settings by SettingsStore.state.collectAsStateWithLifecycle()
    val profiles by VehicleStore.profiles.collectAsStateWithLifecycle()
    val activeProfile by VehicleStore.active.collectAsStateWithLifecycle()

    // Holds an index into Tab.entries, so 0 is the first tab. rememberSaveable keeps it across
    // configuration changes.
    val currentTab = rememberSaveable { mutableIntStateOf(0) }
    // A settings page open over the Account tab, and the tab it was opened
    // from, if any, so closing it returns there.
    val settingsSection = rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Stays null when a page is opened from the settings menu, so closing that page stays on the
    // Account tab.
    val returnTo = rememberSaveable { mutableStateOf<Int?>(null) }
    // When true, the full-screen hero gauge replaces the scaffold below and the screen is kept on.
    val goFullScreen = rememberSaveable { mutableStateOf(false) }

    // Checked once on first composition. After that it only changes in the permission launcher's
    // callback.
    val permissionsGranted = remember { mutableStateOf(hasPermissions(context)) }
    // Stays empty until permissions are granted. Reading bonded devices without the connect
    // permission throws, and pairedAdapters turns that into an empty list anyway.
    val adapters = remember {
        mutableStateOf(if (permissionsGranted.value) pairedAdapters(context) else emptyList())
    }
    val selected = remember {
        // Built from the saved address alone, with the address also used as its name. The effect
        // keyed on adapters.value swaps it for the matching paired entry.
        mutableStateOf(prefs.getString(KEY_ADAPTER, null)?.let { PairedAdapter(it, it) })
    }

    val accountState = NostrAccount.account.collectAsStateWithLifecycle()
    val account by accountState
    val relays by RelayStore.relays.collectAsStateWithLifecycle()
    // Filled only by checkRelays when the account screen's check action runs.
    val relayStatus = remember { mutableStateOf<List<RelayStatus>>(emptyList()) }
    /** Seed words of a newly created account, shown on the account screen. */
    val newMnemonic = remember { mutableStateOf<List<String>>(emptyList()) }
    /** Which Nostr action, if any, is currently busy. */
    val nostrBusy = remember { mutableStateOf<String?>(null) }
    /** Outcome of the most recent backup/restore. */
    val backupResult = remember { mutableStateOf<BackupResult?>(null) }
    // Cleared together with backupResult when the account is forgotten, so old results don't show
    // for a new account.
    val restoreResult = remember { mutableStateOf<RestoreResult?>(null) }
    // Coroutines launched from screen callbacks are cancelled when AppScaffold leaves composition.
    val scope = rememberCoroutineScope()

    // Listed once here. It is listed again on recorder changes, after an HTML report is written
    // and after a delete.
    val logs = remember { mutableStateOf(LogFiles.list(context)) }
    val report = remember { mutableStateOf<BatteryReport?>(null) }
    val analysing = remember { mutableStateOf(false) }
    // Used only as an effect key: each increment from the Battery screen's refresh reruns the
    // analysis.
    val analysisTrigger = remember { mutableIntStateOf(0) }

    /** Recent values of whatever the hero gauge is showing. */
    val heroHistory = remember { mutableStateListOf<Double>() }

    // The callback ignores the result map and checks every required permission again, so granting
    // only some of them still leaves permissionsGranted false.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) {
        permissionsGranted.value = hasPermissions(context)
        if (permissionsGranted.value) adapters.value = pairedAdapters(context)
    }

    // Keyed on Unit, so this runs once when the composable enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        // Below API 31 the required list is empty, hasPermissions is true, and nothing is
        // requested.
        if (!permissionsGranted.value && requiredPermissions().isNotEmpty()) {
            permissionLauncher.launch(requiredPermissions())
        }
    }

    // Swap the saved adapter for the matching paired one once it is known.
    LaunchedEffect(adapters.value) {
        // With no saved adapter there is nothing to match.
        val saved = selected.value ?: return@LaunchedEffect
        // Matched by address. If the device is no longer paired, the entry built from the saved
        // address stays selected.
        adapters.value.firstOrNull { it.address == saved.address }?.let { selected.value = it }
    }

    // Rolling history of the hero gauge, cleared when the chosen gauge changes.
    LaunchedEffect(settings.heroKey) { heroHistory.clear() }
    // Effect keys are compared by equality, so a new but equal values map does not trigger it and
    // adds no sample. A values map without the hero key adds nothing either.
    LaunchedEffect(state.values, settings.heroKey) {
        val value = state.values[settings.heroKey] ?: return@LaunchedEffect
        heroHistory.add(value)
        // Drops the oldest samples first, so only the newest HISTORY_SAMPLES remain. At 151
        // entries one removal leaves 150.
        while (heroHistory.size > HISTORY_SAMPLES) heroHistory.removeAt(0)
    }

    // rows / 100 changes only every hundred rows, so during recording the list is re-read about
    // every 100 rows rather than on every row. For example, 199 → 200 changes the key from 1 to 2.
    LaunchedEffect(
        state.status,
        state.logFileName,
        state.actionResult,
        state.rows / 100,
    ) {
        logs.value = LogFiles.list(context)
    }

    // Reruns on entering the Battery tab, on refresh, and when the number of log files changes. On
    // every other tab it returns at once.
    LaunchedEffect(currentTab.intValue, analysisTrigger.intValue, logs.value.size) {
        if (currentTab.intValue != Tab.BATTERY.ordinal) return@LaunchedEffect
        analysing.value = true
        // The report is built on the IO dispatcher so reading logs does not block the main thread.
        // The result is assigned back in the effect's coroutine.
        report.value = withContext(Dispatchers.IO) { loadBatteryReport(context) }
        analysing.value = false
    }

    // Keep the screen awake when the settings ask for it or the hero gauge is full screen.
    val view = LocalView.current
    // Either source alone keeps the screen on, so leaving full screen keeps it on only if the
    // setting is set.
    val keepScreenOn = settings.keepScreenOn || goFullScreen.value
    // When the key changes, onDispose first sets the flag false, then the new effect sets the new
    // value. Leaving composition always clears it.
    DisposableEffect(keepScreenOn) {
        view.keepScreenOn = keepScreenOn
        onDispose { view.keepScreenOn = false }
    }

    // Placed after all the effects above, so history, log re-listing and screen-on keep running in
    // full screen. The early return skips the back handlers and the scaffold below.
    if (goFullScreen.value) {
        // Back leaves full screen instead of leaving the activity.
        BackHandler { goFullScreen.value = false }
        HeroFullScreen(
            state = state,
            settings = settings,
            activeProfile = activeProfile,
            history = heroHistory.toList(),
            onExit = { goFullScreen.value = false },
        )
        return
    }

    // Closes the open settings page and returns to the tab it was opened from, if any.
    fun closeSection() {
        settingsSection.value = null
        // Only a page opened from another tab, such as the gauge page from the dashboard, has a
        // tab to return to.
        returnTo.value?.let { currentTab.intValue = it }
        returnTo.value = null
    }

    // Back closes an open settings page first. The two handlers' conditions never hold together,
    // so only one is enabled at a time.
    BackHandler(enabled = settingsSection.value != null) {
        closeSection()
    }
    // With no page open, back from any tab goes to the dashboard. On the dashboard neither handler
    // is enabled and the system handles back.
    BackHandler(enabled = settingsSection.value == null &&
        currentTab.intValue != Tab.DASHBOARD.ordinal) {
        currentTab.intValue = Tab.DASHBOARD.ordinal
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {
                    Text(
                        when {
                            // The title depends only on whether a page is open, not on the current
                            // tab.
                            settingsSection.value != null -> "Settings"
                            else -> Tab.entries[currentTab.intValue].title
                        },
                        style = MaterialTheme.typography.titleLarge,
                    )
                },
                navigationIcon = {
                    if (settingsSection.value != null) {
                        IconButton(onClick = { closeSection() }) {
                            Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back")
                        }
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = MaterialTheme.colorScheme.surface,
                ),
            )
        },
        bottomBar = {
            NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
                // Tabs are shown in declaration order, and each is selected by its ordinal, which
                // currentTab stores.
                Tab.entries.forEach { entry ->
                    NavigationBarItem(
                        selected = currentTab.intValue == entry.ordinal,
                        onClick = { currentTab.intValue = entry.ordinal },
                        icon = { Icon(entry.icon, contentDescription = entry.title) },
                        label = { Text(entry.title) },
                    )
                }
            }
        },
        containerColor = Color.Transparent,
        contentColor = MaterialTheme.colorScheme.onBackground,
    ) { padding ->
        val layoutDirection = LocalLayoutDirection.current
        // Adds fixed gutters to the scaffold's insets on each side. For example, a 64dp top inset
        // becomes 78dp of top padding.
        val inner = PaddingValues(
            start = padding.calculateStartPadding(layoutDirection) + 16.dp,
            top = padding.calculateTopPadding() + 14.dp,
            end = padding.calculateEndPadding(layoutDirection) + 16.dp,
            bottom = padding.calculateBottomPadding() + 14.dp,
        )
        // The Account tab shows either the settings menu or the open page. The tab switch below
        // draws nothing for it.
        if (currentTab.intValue == Tab.ACCOUNT.ordinal) {
            // Opening a page from the menu clears returnTo, so closing it goes back to the menu.
            // The final else branch can use !! because null is handled first.
            when (val section = settingsSection.value) {
                // The settings menu is the Account tab's content when no page is open.
                null -> SettingsMenuScreen(
                    settings = settings,
                    account = account,
                    vehicle = activeProfile,
                    state = state,
                    onOpen = {
                        returnTo.value = null
                        settingsSection.value = it
                    },
                    contentPadding = inner,
                )
                // Each account action updates its own pieces of local state. Backup, restore,
                // relay checks and pushes run as coroutines that receive the state holders they
                // update, including nostrBusy.
                SettingsSection.ACCOUNT -> AccountScreen(
                    account = account,
                    relays = relays,
                    relayStatus = relayStatus.value,
                    newMnemonic = newMnemonic.value,
                    busyAction = nostrBusy.value,
                    backupResult = backupResult.value,
                    restoreResult = restoreResult.value,
                    actions = AccountActions(
                        onCreate = {
                            runCatching { newMnemonic.value = NostrAccount.createNew() }
                                .onFailure {
                                    // A failed create clears the busy marker and shows the error
                                    // message, or a default text if there is none.
                                    nostrBusy.value = null
                                    toast(context, it.message)
                                }
                        },
                        onImportNsec = {
                            newMnemonic.value = emptyList()
                            runCatching { NostrAccount.importNsec(it) }
                                .onFailure { toast(context, it.message) }
                        },
                        onImportPhrase = {
                            newMnemonic.value = emptyList()
                            runCatching { NostrAccount.importMnemonic(it) }
                                .onFailure { toast(context, it.message) }
                        },
                        onForget = {
                            NostrAccount.forget()
                            newMnemonic.value = emptyList()
                            backupResult.value = null
                            restoreResult.value = null
                        },
                        onCopy = { what, value -> copyToClipboard(context, what, value) },
                        onRestore = {
                            scope.launch {
                                // Both result holders are passed, so the restore can set or clear
                                // either message; logs is passed as well, so the restore can
                                // update the log list.
                                lookForBackup(context, nostrBusy, backupResult, restoreResult, logs)
                            }
                        },
                        onBackUp = {
                            scope.launch {
                                encryptAndPublish(context, nostrBusy, backupResult, restoreResult)
                            }
                        },
                        onCheckRelays = {
                            scope.launch { checkRelays(nostrBusy, accountState, relayStatus) }
                        },
                        onPublishRelayList = {
                            scope.launch { publishRelayList(context, nostrBusy, backupResult) }
                        },
                        onAddRelay = { RelayStore.add(it) },
                        onRemoveRelay = { RelayStore.remove(it) },
                        onResetRelays = { RelayStore.resetToDefaults() },
                    ),
                    contentPadding = inner,
                )
                // The diagnostic report is copied with a label that the copy toast also shows
                // below API 33.
                SettingsSection.HELP -> HelpScreen(
                    state = state,
                    onCopyDiagnostics = { copyToClipboard(context, "diagnostic details", it) },
                    onOpenUrl = { openUrl(context, it) },
                    contentPadding = inner,
                )
                // Links open through openUrl, which does nothing if no app can handle them.
                SettingsSection.ABOUT -> AboutScreen(
                    onOpenLink = { openUrl(context, it) },
                    contentPadding = inner,
                )
                else -> SettingsSectionScreen(
                    section = settingsSection.value!!,
                    settings = settings,
                    profiles = profiles,
                    activeProfile = activeProfile,
                    state = state,
                    onUpdateSettings = { SettingsStore.update(it) },
                    onSaveProfile = { VehicleStore.save(it) },
                    onSelectProfile = { VehicleStore.setActive(it) },
                    onAddProfile = { VehicleStore.add() },
                    onDeleteProfile = { VehicleStore.delete(it) },
                    contentPadding = inner,
                )
            }
        } else when (Tab.entries[currentTab.intValue]) {
            // canTalk also requires a selected adapter, so without one the dashboard
            // acts as if permission were missing. onStart does nothing when no adapter is
            // selected.
            Tab.DASHBOARD -> DashboardScreen(
                state = state,
                settings = settings,
                activeProfile = activeProfile,
                history = heroHistory.toList(),
                adapters = adapters.value,
                selectedAdapter = selected.value,
                canTalk = permissionsGranted.value && selected.value != null,
                onAdapterSelected = {
                    selected.value = it
                    prefs.edit().putString(KEY_ADAPTER, it.address).apply()
                },
                onRefreshAdapters = { adapters.value = pairedAdapters(context) },
                onStart = { selected.value?.let { a -> RecorderService.start(context, a.address) } },
                onStop = { RecorderService.stop(context) },
                // Opens the gauge settings page and remembers the tab to return to.
                onOpenSettings = {
                    returnTo.value = currentTab.intValue
                    currentTab.intValue = Tab.ACCOUNT.ordinal
                    settingsSection.value = SettingsSection.GAUGE
                },
                onOpenFullScreen = { goFullScreen.value = true },
                onDismissAlerts = { Recorder.dismissAlerts() },
                onToggleDetails = {
                    SettingsStore.update { it.copy(recordingDetailsExpanded = !it.recordingDetailsExpanded) }
                },
                contentPadding = inner,
            )
            // Drawn above, together with the settings pages.
            Tab.ACCOUNT -> Unit
            // canTalk uses the same rule as the dashboard. Reading and clearing faults send the
            // selected address to RecorderService.
            Tab.FAULTS -> FaultsScreen(
                state = state,
                canTalk = permissionsGranted.value && selected.value != null,
                onScan = {
                    selected.value?.let { a ->
                        RecorderService.readFaults(context, a.address)
                    }
                },
                onClear = {
                    selected.value?.let { a ->
                        RecorderService.clearFaults(context, a.address)
                    }
                },
                onDismissResult = { Recorder.dismissResult() },
                contentPadding = inner,
            )
            // onShare writes the report as an HTML file, lists the logs again so the new file
            // appears, then shares it. With no report yet it does nothing.
            Tab.BATTERY -> BatteryScreen(
                report = report.value,
                analysing = analysing.value,
                units = settings.units,
                onRefresh = { analysisTrigger.intValue += 1 },
                onShare = {
                    report.value?.let { value ->
                        val file = HtmlReport.write(context, value, settings.units)
                        // The log count may change here, which reruns the battery effect and
                        // rebuilds the report.
                        logs.value = LogFiles.list(context)
                        LogFiles.share(context, listOf(file))
                    }
                },
                contentPadding = inner,
            )
            // onShareAll shares every listed file in one action. onDelete lists the logs again
            // right away so the deleted entry disappears.
            Tab.LOGS -> LogsScreen(
                logs = logs.value,
                onShare = { LogFiles.share(context, listOf(it.file)) },
                onOpen = { LogFiles.open(context, it.file) },
                onShareAll = { LogFiles.share(context, logs.value.map { log -> log.file }) },
                onDelete = {
                    LogFiles.delete(it.file)
                    logs.value = LogFiles.list(context)
                },
                contentPadding = inner,
            )
        }
    }
}

/**
 * The label names the clip and fills the toast text.
 */
private fun copyToClipboard(context: Context, label: String, text: String) {
    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
    // From Android 13 the system shows its own copy confirmation, so the toast is only shown on
    // older versions.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        Toast.makeText(context, "Copied the $label", Toast.LENGTH_SHORT).show()
    }
}

/**
 * runCatching drops the failure thrown when no app can open the link. NEW_TASK lets the start work
 * from a non-activity context.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(url))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }
}

/**
 * A null message, as some exceptions carry, falls back to a generic text.
 */
private fun toast(context: Context, message: String?) {
    Toast.makeText(context, message ?: "That did not work", Toast.LENGTH_LONG).show()
}

/**
 * BLUETOOTH_CONNECT is a runtime permission from API 31 and POST_NOTIFICATIONS from API 33. Below
 * 31 the array is empty.
 */
private fun requiredPermissions(): Array<String> = buildList {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        add(Manifest.permission.BLUETOOTH_CONNECT)
    }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        add(Manifest.permission.POST_NOTIFICATIONS)
    }
}.toTypedArray()

/**
 * all returns true for an empty array, so older devices always count as granted.
 */
private fun hasPermissions(context: Context): Boolean = requiredPermissions().all {
    ContextCompat.checkSelfPermission(context, it) == PackageManager.PERMISSION_GRANTED
}

/**
 * No Bluetooth adapter, or a null bonded set, gives an empty list. Unnamed devices use their
 * address as the name, and the list is sorted by that name.
 */
private fun pairedAdapters(context: Context): List<PairedAdapter> = try {
    (context.getSystemService(Context.BLUETOOTH_SERVICE) as BluetoothManager)
        .adapter
        ?.bondedDevices
        ?.map { PairedAdapter(it.name ?: it.address, it.address) }
        ?.sortedBy { it.name }
        .orEmpty()
} catch (_: SecurityException) {
    // A missing connect permission throws SecurityException, which is shown as an empty list
    // rather than an error.
    emptyList()
}
