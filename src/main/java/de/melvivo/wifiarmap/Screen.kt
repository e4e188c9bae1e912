package de.melvivo.wifiarmap

/** The screens [MainViewModel] navigates between; the id-carrying ones show one measurement. */
sealed interface Screen {
    data object Home : Screen
    data object Record : Screen
    data object Debug : Screen
    data object Settings : Screen
    data class Detail(val id: String) : Screen
    data class Heatmap(val id: String) : Screen
    data class ArView(val id: String) : Screen
}
