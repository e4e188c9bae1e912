package de.melvivo.wifiarmap.perm

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper

/** The activity behind this context, unwrapping ContextWrappers; null if there is none. */
tailrec fun Context.findActivity(): Activity? = when (this) {
    is Activity -> this
    is ContextWrapper -> baseContext.findActivity()
    else -> null
}
