/*
 * Callable object that stops the view model's AR view each time it is invoked.
 */
package de.melvivo.wifiarmap.ui

import de.melvivo.wifiarmap.MainViewModel

/** Function reference to [MainViewModel.stopArView]. */
internal class ArViewScreenStopArView(
    private val model: MainViewModel,
) : () -> Unit {
    override fun invoke() = model.stopArView()
}
