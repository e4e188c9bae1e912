package de.melvivo.wifiarmap.locale

import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import java.util.Locale

/**
 * Persists the user's language choice and applies it to a context. This only restates the app's
 * own locale (no-op for Follow system).
 */
object LocaleHelper {
    private const val PREFS = "settings"
    private const val KEY_LANGUAGE = "language"

    fun saved(context: Context): AppLanguage {
        val name = context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY_LANGUAGE, null)
        // A missing or unrecognised stored name (first launch, renamed constant) falls back to
        // SYSTEM.
        return AppLanguage.entries.firstOrNull { it.name == name } ?: AppLanguage.SYSTEM
    }

    fun save(context: Context, language: AppLanguage) {
        // apply() writes to disk asynchronously, but the in-memory value is updated at once, so a
        // following saved() returns it.
        context
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, language.name)
            .apply()
    }

    /**
     * Wraps [base] with the saved locale so resources resolved through the returned context use
     * the chosen language. For Follow-system it re-derives the locale from the configuration and
     * returns the base context untouched.
     */
    fun wrap(base: Context): Context {
        val tag = saved(base).tag
        if (tag == null) {
            // Follow the system: restore JVM default from the configuration.
            Locale.setDefault(base.resources.configuration.locales[0])
            return base
        }
        val locale = Locale.forLanguageTag(tag)
        // Also sets the JVM default so Locale-dependent formatting matches the UI language.
        Locale.setDefault(locale)
        // Only the locale is set here; createConfigurationContext overlays it on the base
        // configuration.
        val config = Configuration()
        config.setLocales(LocaleList(locale))
        return base.createConfigurationContext(config)
    }
}
