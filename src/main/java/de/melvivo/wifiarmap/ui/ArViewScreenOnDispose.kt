/*
 * Effect result that stops the view model's AR view when its DisposableEffect is disposed.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.runtime.DisposableEffectResult
import de.melvivo.wifiarmap.MainViewModel

class ArViewScreenOnDispose(
    private val model: MainViewModel,
) : DisposableEffectResult {
    override fun dispose() {
        model.stopArView()
    }
}
