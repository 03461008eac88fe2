/*
 * Builds the body of a dialog for picking a data-wiping algorithm: a centered header, a scrollable
 * list of algorithms followed by option sections, and a row with dismiss and confirm buttons. The
 * caller owns selectedId and passesCount. The list rows and the three trailing sections all
 * receive these states, so the id held at click time is the one the confirm button maps. On
 * confirm, that id string becomes a ShredAlgorithm, and passesCount feeds the filler variants. The
 * result is handed on inside a coroutine on the caller's scope, after a rewarded-ad callback when
 * the context is an Activity and straight away otherwise.
 */
package com.melsavo.zerofill.ui.settings

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.melsavo.zerofill.ads.AdsManager
import com.melsavo.zerofill.shred.ShredAlgorithm
import com.melsavo.zerofill.ui.theme.CyanNeon
import com.melsavo.zerofill.ui.theme.Navy
import com.melsavo.zerofill.ui.theme.TextGray
import com.melsavo.zerofill.ui.theme.TextWhite
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Card content of the shred algorithm dialog: header, the list of
 * algorithms with their option sections, and the action buttons.
 *
 * Confirming resolves the selected id to a [ShredAlgorithm]. When the
 * context is an [Activity], a rewarded ad has to be completed first.
 */
@Composable
fun ColumnScope.ShredAlgorithmColumnContent(
    standardAlgos: List<ShredAlgorithm>,
    selectedId: MutableState<String>,
    passesCount: State<Int>,
    onDismissRequest: () -> Unit,
    context: Context,
    scope: CoroutineScope,
    onAlgorithmChosen: (ShredAlgorithm) -> Unit,
) {
    // Only vertical padding is set here. Horizontal padding is added per block instead, so the
    // header and button row are inset while the divider and list span the full card width.
    Column(
        modifier = Modifier
            .padding(top = 24.dp, bottom = 16.dp)
    ) {
        // Header
        Column(
            modifier = Modifier.padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Icon(
                imageVector = Icons.Default.Shield,
                contentDescription = null,
                modifier = Modifier.size(32.dp),
                tint = CyanNeon
            )
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = "Security Standard",
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                color = TextWhite
            )
            Spacer(modifier = Modifier.height(6.dp))
            Text(
                text = "Select the data wiping method",
                style = MaterialTheme.typography.bodyMedium,
                color = TextGray
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        HorizontalDivider(thickness = 2.dp, color = Navy)

        // Scrollable algorithm list
        LazyColumn(modifier = Modifier.weight(1f, fill = false)) {
            // Rows are built by index, and each one gets the whole list plus its position. The
            // enclosing LazyColumn uses weight(1f, fill = false), so the list takes at most the
            // height left after the header and buttons, and shrinks to its content when shorter.
            items(standardAlgos.size) { index ->
                ShredAlgorithmItem(standardAlgos, selectedId, index)
            }
            // The passes, option and note sections are list items placed after every algorithm
            // row. They therefore scroll with the rows instead of staying pinned, and each reads
            // the same selectedId and passesCount.
            item {
                PassesSection(selectedId, passesCount)
            }

            item {
                ShredOptionSection(selectedId, passesCount)
            }

            item {
                ShredNoteSection(selectedId, passesCount)
            }
        }

        Spacer(modifier = Modifier.height(16.dp))

        // Bottom action row
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp),
            horizontalArrangement = Arrangement.End,
            verticalAlignment = Alignment.Top
        ) {
            // Dismissing calls onDismissRequest directly, with no mapping, ad or coroutine
            // involved.
            TextButton(onClick = onDismissRequest) { DismissLabel() }

            Spacer(modifier = Modifier.width(8.dp))

            // The mapping uses an exact, case-sensitive string match. It runs at click time,
            // before any ad is shown, so the captured algorithm and its pass count reflect the
            // state at that moment. Only OneFiller, RandomFiller and the ZeroFiller fallback read
            // passesCount. For example, "one_filler" with passesCount 3 yields OneFiller(3), while
            // an id not listed here with the same count yields ZeroFiller(3).
            TextButton(
                onClick = {
                    // Unknown ids fall back to zero filling
                    val algorithm = when (selectedId.value) {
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
                        "one_filler" -> ShredAlgorithm.OneFiller(passesCount.value)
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
                        "random_filler" -> ShredAlgorithm.RandomFiller(passesCount.value)
                        "us_dod_5220_22m_ece" -> ShredAlgorithm.UsDod5220_22MEce
                        else -> ShredAlgorithm.ZeroFiller(passesCount.value)
                    }
                    val activity = context as? Activity
                    if (activity != null) {
                        // The safe cast decides the path. When the callback reports false, nothing
                        // below runs, so no algorithm is delivered and the dialog is not dismissed
                        // by this code.
                        AdsManager.showRewarded(activity) { rewarded ->
                            if (rewarded) {
                                // The callback body launches on the caller's scope, so the
                                // hand-off only runs while that scope is active.
                                scope.launch {
                                    launchRewardedChoice(context, onAlgorithmChosen, algorithm, onDismissRequest, selectedId)
                                }
                            }
                        }
                    } else {
                        // Contexts that are not an Activity skip the ad entirely. The same five
                        // arguments go to launchChoice instead of launchRewardedChoice.
                        scope.launch {
                            launchChoice(context, onAlgorithmChosen, algorithm, onDismissRequest, selectedId)
                        }
                    }
                }
            ) {
                ConfirmLabel()
            }
        }
    }
}
