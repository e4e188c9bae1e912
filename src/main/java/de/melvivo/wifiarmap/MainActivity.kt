package de.melvivo.wifiarmap

import android.content.Context
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import de.melvivo.wifiarmap.locale.LocaleHelper
import de.melvivo.wifiarmap.ui.AppRoot

/**
 * The app's only activity. Applies the saved language, shows [AppRoot] and hands the lifecycle to
 * the view model: the AR session follows resume/pause, and leaving the app ends a running
 * measurement or AR view.
 */
class MainActivity : ComponentActivity() {

    private val vm: MainViewModel by viewModels()

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleHelper.wrap(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent { MaterialTheme { AppRoot(vm) } }
    }

    override fun onResume() {
        super.onResume()
        vm.ar.onHostResume()
    }

    override fun onPause() {
        vm.ar.onHostPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        vm.onHostStop()
    }
}
