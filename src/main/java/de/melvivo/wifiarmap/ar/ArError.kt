package de.melvivo.wifiarmap.ar

import androidx.annotation.StringRes

/** An AR failure to show the user: a string resource and its optional single argument. */
data class ArError(@StringRes val res: Int, val arg: String? = null)
