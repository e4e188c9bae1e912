/*
 * Checks LocaleHelper, which stores the chosen AppLanguage under language in the settings shared
 * preferences and applies it to a Context.
 */
package de.melvivo.wifiarmap.locale

import android.content.Context
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.R
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocaleHelperTest {
    /**
     * wrap changes the JVM default locale, so it is saved here and restored after each test.
     */
    private val savedLocale = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(savedLocale)

    @Test
    fun savedChoiceRoundTripsAndUnknownFallsBackToSystem() {
        LocaleHelper.save(app, AppLanguage.GERMAN)
        assertEquals(AppLanguage.GERMAN, LocaleHelper.saved(app))
        // An unknown stored name reads back as SYSTEM.
        app.getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putString("language", "KLINGON").commit()
        assertEquals(AppLanguage.SYSTEM, LocaleHelper.saved(app))
    }

    @Test
    fun wrapAppliesGermanAndSystemRestoresConfigurationLocale() {
        LocaleHelper.save(app, AppLanguage.GERMAN)
        // wrap returns a German context and also sets the default locale to German.
        assertEquals("Neue Messung", LocaleHelper.wrap(app).getString(R.string.home_new_measurement))
        assertEquals("de", Locale.getDefault().language)

        LocaleHelper.save(app, AppLanguage.SYSTEM)
        // With SYSTEM, wrap returns the same context and resets the default locale to the
        // configuration's first locale.
        assertSame(app, LocaleHelper.wrap(app))
        assertEquals(app.resources.configuration.locales[0], Locale.getDefault())
    }
}
