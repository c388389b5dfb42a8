package ee.alnoria.obdlogger.ui

/** Callbacks for the account and relay actions. */
data class AccountActions(
    val onCreate: () -> Unit,
    val onImportNsec: (String) -> Unit,
    val onImportPhrase: (String) -> Unit,
    val onForget: () -> Unit,
    val onCopy: (label: String, value: String) -> Unit,
    val onBackUp: () -> Unit,
    val onRestore: () -> Unit,
    val onCheckRelays: () -> Unit,
    val onPublishRelayList: () -> Unit,
    val onAddRelay: (String) -> Unit,
    val onRemoveRelay: (String) -> Unit,
    val onResetRelays: () -> Unit,
)
