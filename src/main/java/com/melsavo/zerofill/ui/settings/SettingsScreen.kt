/*
 * Builds the settings screen as a scrolling column of three carded sections: shredding, security
 * and privacy, and about. Persisted preferences arrive as flows collected into Compose state, and
 * the stored algorithm id and pass count are turned into a ShredAlgorithm for the shredding
 * section. Dialog visibility lives in MutableState holders created here and passed down, so child
 * sections can open a dialog by setting a flag that this screen then reads. SettingsGroup,
 * SettingsDivider, SettingsSectionTitle and SettingsItem are the shared building blocks for the
 * section layouts.
 */
package com.melsavo.zerofill.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.shred.ShredPreferences
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.NavyDark
import com.melsavo.zerofill.ui.theme.NavyLight
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(
    modifier: Modifier = Modifier,
    onBack: () -> Unit = {},
    onAbout: () -> Unit = {}
) {
    // Each remembered value here outlives recompositions, so the scroll position, coroutine scope
    // and dialog flags survive redraws triggered by the preference flows.
    val scrollState = rememberScrollState()
    // Preference writes started from dialog buttons run in this scope, which is tied to the
    // screen's place in composition.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    
    // The holder object, not just its value, is handed to ShreddingSettingsContent so that section
    // can set the flag; the delegated var below lets this screen read and clear it.
    val showAlgorithmDialogState = remember { mutableStateOf(false) }
    var showAlgorithmDialog by showAlgorithmDialogState
    // Kept only as a holder and never read here; it is passed straight to SecuritySettingsContent.
    val showPinVerify = remember { mutableStateOf(false) }
    val showSecureEraseWarningState = remember { mutableStateOf(false) }
    var showSecureEraseWarning by showSecureEraseWarningState
    val showIncognitoWarningState = remember { mutableStateOf(false) }
    var showIncognitoWarning by showIncognitoWarningState
    
    // Until the first emission the algorithm id reads "zero_filler" and passes read 1, so the
    // first frame shows that choice.
    val lastAlgorithmId by ShredPreferences.getLastAlgorithmId(context).collectAsState(initial = "zero_filler")
    val passesCount by ShredPreferences.getPassesCount(context).collectAsState(initial = 1)
    
    // Remembered, so a redraw while a switch's write is running keeps the collection that will see it.
    val secureEraseMode = remember(context) { ShredPreferences.getSecureEraseMode(context) }.collectAsState(initial = true)
    // Same remembered pattern as secure erase mode, but it shows false until the stored value
    // arrives.
    val incognitoMode = remember(context) { ShredPreferences.getIncognitoMode(context) }.collectAsState(initial = false)
    
    // Remembered with no keys, so the package lookup runs once per composition entry.
    val versionName = remember {
        try {
            // Any exception from the package lookup makes the version read "Unknown".
            context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (_: Exception) {
            "Unknown"
        }
    }
    
    // Recomputed only when the id or the pass count changes; only the three filler cases take
    // passesCount, so "random_filler" with 3 passes gives RandomFiller(3), while "gutmann" ignores
    // the count.
    val algorithm = remember(lastAlgorithmId, passesCount) {
        // Any id not listed, including an empty string, falls back to ZeroFiller with the current
        // pass count.
        when (lastAlgorithmId) {
            "german_vsitr" -> ShredAlgorithm.GermanVsitr
            "ekyou_labs_extreme" -> ShredAlgorithm.MelsaVoExtreme
            "csec_itsg_06" -> ShredAlgorithm.CsecItsg06
            "ncsc_tg_025" -> ShredAlgorithm.NcscTg025
            "russian_gost_p50739" -> ShredAlgorithm.RussianGostP50739
            "nzsit_402" -> ShredAlgorithm.Nzsit402
            "flash_ssd" -> ShredAlgorithm.FlashSsd
            "bsi_2011_vs" -> ShredAlgorithm.Bsi2011Vs
            "us_dod_5220_22_ssd" -> ShredAlgorithm.UsDod5220_22Ssd
            "nist_800_88" -> ShredAlgorithm.Nist800_88
            "nist_800_88_rev1" -> ShredAlgorithm.Nist800_88_Rev1
            "one_filler" -> ShredAlgorithm.OneFiller(passesCount)
            "bruce_schneier" -> ShredAlgorithm.BruceSchneier
            "ism_6_2_92" -> ShredAlgorithm.Ism6_2_92
            "us_ar380_19" -> ShredAlgorithm.UsAr380_19
            "gutmann" -> ShredAlgorithm.Gutmann
            "nato_standard" -> ShredAlgorithm.NatoStandard
            "british_hmg_is5" -> ShredAlgorithm.BritishHmgIs5
            "rcmp_tssit_ops_ii" -> ShredAlgorithm.RcmpTssitOpsIi
            "ekyou_labs_adf_2025" -> ShredAlgorithm.MelsaVoAdf2025
            "us_dod_5220_22m" -> ShredAlgorithm.UsDod5220_22M
            "navso_p5239_26_mfm" -> ShredAlgorithm.NavsoP5239_26_Mfm
            "navso_p5239_26_rll" -> ShredAlgorithm.NavsoP5239_26_Rll
            "random_filler" -> ShredAlgorithm.RandomFiller(passesCount)
            "us_dod_5220_22m_ece" -> ShredAlgorithm.UsDod5220_22MEce
            else -> ShredAlgorithm.ZeroFiller(passesCount)
        }
    }
    
    // The dialog stays composed only while the flag is true; both callbacks just clear it, and the
    // chosen algorithm is not used here.
    if (showAlgorithmDialog) {
        ShredAlgorithmDialog(
            onDismiss = { showAlgorithmDialog = false },
            onAlgorithmSelected = { showAlgorithmDialog = false }
        )
    }
    
    // Shown when the shredding section sets the shared flag.
    if (showSecureEraseWarning) {
        // The confirm button launches disableSecureErase without waiting and hides the dialog
        // right away, so the switch updates only when the remembered flow emits.
        AlertDialog(
            onDismissRequest = { showSecureEraseWarning = false },
            title = { Text("Warning") },
            text = { Text("Secure Erase writes →0s→1s→random to all free space. This takes longer and reduces SSD lifespan slightly. Are you sure?") },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { disableSecureErase(context) }
                    showSecureEraseWarning = false
                }) { Text("Erase") }
            },
            dismissButton = {
                TextButton(onClick = { showSecureEraseWarning = false }) { Text("Cancel") }
            },
            containerColor = NavyLight
        )
    }

    // Shown when the security section sets the shared flag.
    if (showIncognitoWarning) {
        // The confirm button launches disableIncognito in the screen scope and closes the dialog
        // immediately; Cancel and outside taps only clear the flag.
        AlertDialog(
            onDismissRequest = { showIncognitoWarning = false },
            title = { Text("Incognito Mode Warning") },
            text = { 
                Text("WARNING: Enabling Incognito Mode initiates a SYSTEM-WIDE data destruction sequence.\n\nThis action performs the following automatically:\n\n" +
                "1. Shreds the 'android/data' and 'android/obb' directories (deletes all emulator games/apps).\n" +
                "2. Deletes Download, DCIM, and Music folders.\n" +
                "3. Overwrites the specified target path 3 times with random data.\n\n" +
                "Expect your emulator games and downloads to disappear immediately.\n\n" +
                "Proceed?") 
            },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch { disableIncognito(context) }
                    showIncognitoWarning = false
                }) { Text("YES, NUKE IT") }
            },
            dismissButton = {
                TextButton(onClick = { showIncognitoWarning = false }) { Text("Cancel") }
            },
            containerColor = NavyLight
        )
    }
    
    // Modifier order matters: background is drawn over the whole screen before scrolling, and the
    // padding comes after verticalScroll, so it scrolls with the content instead of staying fixed.
    Column(
        modifier = modifier
            .fillMaxSize()
            .background(NavyDark)
            .verticalScroll(scrollState)
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        SettingsSectionTitle("SHREDDING CONFIGURATION")
        
        SettingsGroup {
            // The section gets the state holders themselves rather than their values, so it can
            // both read the switch state and raise either dialog.
            ShreddingSettingsContent(
                secureEraseState = secureEraseMode,
                scope = scope,
                context = context,
                currentAlgo = algorithm,
                showSecureEraseWarningState = showSecureEraseWarningState,
                showAlgorithmDialogState = showAlgorithmDialogState
            )
        }

        // Fixed 24dp gaps separate the three sections.
        Spacer(modifier = Modifier.height(24.dp))

        SettingsSectionTitle("SECURITY & PRIVACY")

        SettingsGroup {
            // The State object for incognito mode is passed rather than its value, so the section
            // reads the latest emission itself.
            SecuritySettingsContent(
                context = context,
                incognitoMode = incognitoMode,
                scope = scope,
                showPinVerify = showPinVerify,
                showIncognitoWarning = showIncognitoWarningState
            )
        }
        
        Spacer(modifier = Modifier.height(24.dp))
        
        SettingsSectionTitle("ABOUT")
        
        SettingsGroup {
            // The version string computed above is shown here; onAbout comes unchanged from the
            // caller.
            AboutSettingsContent(
                appVersion = versionName,
                onOpenAbout = onAbout,
                context = context
            )
        }
    }
}

/**
 * Wraps each section in a rounded NavyLight card and stacks the given content top to bottom at
 * full width.
 */
@Composable
fun SettingsGroup(
    content: @Composable () -> Unit
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(
            containerColor = NavyLight
        )
    ) {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            content()
        }
    }
}

/**
 * The divider uses the screen's NavyDark background colour, so inside a NavyLight card it reads as
 * a thin gap, inset 16dp on each side.
 */
@Composable
fun SettingsDivider() {
    HorizontalDivider(
        modifier = Modifier.padding(horizontal = 16.dp),
        thickness = 1.dp,
        color = NavyDark
    )
}

/**
 * Labels each section in small bold CyanNeon text, with 12dp below and an 8dp start inset.
 */
@Composable
fun SettingsSectionTitle(title: String) {
    Text(
        text = title,
        modifier = Modifier.padding(start = 8.dp, top = 0.dp, end = 0.dp, bottom = 12.dp),
        color = CyanNeon,
        fontWeight = FontWeight.Bold,
        letterSpacing = 1.sp,
        style = MaterialTheme.typography.labelSmall
    )
}

/**
 * One tappable settings row: title over an optional subtitle, with an optional trailing slot at
 * the end.
 */
@Composable
fun SettingsItem(
    title: String,
    subtitle: String?,
    trailing: @Composable (() -> Unit)? = null,
    onClick: () -> Unit
) {
    // The clickable modifier comes before padding, so the whole padded row, not just the text,
    // responds to taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f makes the text column take all width left over, which pushes the trailing
        // content to the end edge.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = title,
                color = TextWhite,
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge
            )
            // A null subtitle drops both the 4dp spacer and the text, so single-line rows stay
            // compact.
            if (subtitle != null) {
                Spacer(modifier = Modifier.height(4.dp))
                Text(
                    text = subtitle,
                    color = TextGray,
                    style = MaterialTheme.typography.bodyMedium
                )
            }
        }
        // When trailing is null nothing is drawn after the text column.
        trailing?.invoke()
    }
}
