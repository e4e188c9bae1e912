/*
 * Shows the language settings page: a back button to home, then one selectable row per
 * [AppLanguage] entry, with the row matching the saved choice marked. Tapping another row saves it
 * through [LocaleHelper] and restarts the activity, so [MainActivity.attachBaseContext] wraps the
 * new context in that language.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import de.melvivo.wifiarmap.MainViewModel
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.locale.AppLanguage
import de.melvivo.wifiarmap.locale.LocaleHelper
import de.melvivo.wifiarmap.perm.findActivity
import java.util.Locale

/**
 * Language choice. A choice is saved at once and the activity is recreated, so the wrapped
 * context of [LocaleHelper.wrap] shows the new language straight away.
 */
@Composable
fun SettingsScreen(vm: MainViewModel) {
    val context = LocalContext.current
    // Read straight from storage, not kept as Compose state, so the marked row changes only when
    // the composition is built again, as the recreate below does.
    val selected = LocaleHelper.saved(context)

    Column(
        modifier = Modifier
            .fillMaxSize()
            .safeDrawingPadding()
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TextButton(onClick = { vm.goHome() }) { Text(stringResource(R.string.nav_back)) }
        Text(stringResource(R.string.settings_title), style = MaterialTheme.typography.headlineSmall)
        Text(stringResource(R.string.settings_language), style = MaterialTheme.typography.titleMedium)
        AppLanguage.entries.forEach { language ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .selectable(selected = language == selected, onClick = {
                        if (language != selected) {
                            // Saved before the recreate, because the new activity reads the saved
                            // choice in attachBaseContext.
                            LocaleHelper.save(context, language)
                            // When no activity is found behind the context, the choice is still
                            // saved but nothing restarts.
                            context.findActivity()?.recreate()
                        }
                    }),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // No click handler of its own: the whole row takes the tap through selectable, and
                // the button only shows the state.
                RadioButton(selected = language == selected, onClick = null)
                // Each language is named in its own words, so it can be found whatever the
                // current one is.
                val tag = language.tag
                // A null tag stands for following the system language; any other tag, such as
                // "de", shows as "Deutsch".
                Text(
                    if (tag == null) stringResource(R.string.settings_language_system)
                    else Locale.forLanguageTag(tag).let { it.getDisplayName(it) },
                    style = MaterialTheme.typography.bodyLarge,
                )
            }
        }
        Text(stringResource(R.string.settings_language_hint), style = MaterialTheme.typography.bodySmall)
    }
}
