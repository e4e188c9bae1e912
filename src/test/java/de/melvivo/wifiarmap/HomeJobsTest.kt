/*
 * Drives MainActivity under Robolectric through the Home screen and the screens it opens
 * (settings, diagnostics, a saved measurement's detail and heatmap), checking what is shown by its
 * English text. The rule chain decides the setup per test: a method whose name starts with
 * "permission" gets location services switched off and no permissions, and every other test gets
 * all permissions. The default Locale is restored after each test. Measurements saved after launch
 * only show once reloadHome has left Home and come back. Text helpers match by substring, so a
 * short label such as "3 points" also finds a full summary row.
 */
package de.melvivo.wifiarmap

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.NEARBY_WIFI_DEVICES
import android.content.ClipboardManager
import android.content.pm.PackageManager
import android.location.LocationManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.AppTestSupport.awaitWifi
import de.melvivo.wifiarmap.AppTestSupport.connectWifi
import de.melvivo.wifiarmap.AppTestSupport.grantAll
import de.melvivo.wifiarmap.AppTestSupport.save
import de.melvivo.wifiarmap.AppTestSupport.viewModel
import de.melvivo.wifiarmap.AppTestSupport.walk
import de.melvivo.wifiarmap.debug.DebugLog
import de.melvivo.wifiarmap.locale.AppLanguage
import de.melvivo.wifiarmap.locale.LocaleHelper
import java.io.File
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.junit.runner.RunWith
import org.junit.runners.model.Statement
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The qualifiers fix the locale to en-US and the screen size, so the English texts asserted here
 * are the ones shown.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS-w411dp-h914dp")
class HomeJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Read when the test instance is built, before the test runs, so a language switch made by a
     * test does not carry into the next one.
     */
    private val locale = Locale.getDefault()

    /**
     * The outer rule sets permissionTest while the chain is applied. Applying happens before any
     * statement is evaluated, so launching's setUp lambda already reads the right value for this
     * method.
     */
    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(TestRule { base, d ->
        object : Statement() {
            // The finally block puts the Locale back even when the test fails.
            override fun evaluate() = try {
                base.evaluate()
            } finally {
                Locale.setDefault(locale)
            }
        }.also { permissionTest = d.methodName.startsWith("permission") }
    }).around(AppTestSupport.launching(rule) { if (permissionTest) location(false) else grantAll() })

    /**
     * True only for methods named "permission…". Setup then turns location services off and grants
     * nothing, instead of calling grantAll.
     */
    private var permissionTest = false

    /**
     * Sets the shadow LocationManager's switch, which the permission card reports as "Location
     * services are off".
     */
    private fun location(on: Boolean) =
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(on)

    /**
     * onNodeWithText expects exactly one matching node, so the click throws when no node or
     * several nodes contain the text.
     */
    private fun click(text: String) = rule.onNodeWithText(text, substring = true).performClick()

    /**
     * Polls the semantics tree for up to 5 s until some node contains the text. It is used where
     * content appears later, such as the saved list after a reload or a new screen.
     */
    private fun await(text: String) = rule.waitUntil(5_000) {
        rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }

    private fun shown(vararg texts: String) = texts.forEach { rule.onNodeWithText(it, substring = true).assertExists() }

    private fun gone(text: String) = rule.onNodeWithText(text, substring = true).assertDoesNotExist()

    /**
     * The top edge in root coordinates: a smaller value is higher on screen, which is how list
     * order is checked.
     */
    private fun top(text: String) = rule.onNodeWithText(text, substring = true).fetchSemanticsNode().boundsInRoot.top

    /**
     * waitForIdle lets pending recompositions settle first. The back press then goes through the
     * activity's dispatcher on its own thread, as a system back would.
     */
    private fun back() {
        rule.waitForIdle()
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
    }

    /**
     * Leaving Home and coming back makes the saved list load again, so files written after launch
     * become visible.
     */
    private fun reloadHome() {
        click("Settings")
        click("Back")
    }

    @Test
    fun startShowsTitleIntroAndSavedListNewestFirst() {
        shown("Wi-Fi AR Map", "Walk through your rooms with the phone", "Saved measurements", "No measurements saved yet.")
        // This walk starts 600,000 ms after walk's default start, so the two-point measurement is
        // the newer one.
        save(walk(2, startMs = 1_700_000_600_000))
        save(walk(3))
        reloadHome()
        await("3 points")
        gone("No measurements saved yet.")
        // Newest first: the later two-point row has to sit above the three-point row.
        assertTrue(top("2 points") < top("3 points"))
    }

    @Test
    fun permissionCardRequestsAndGoesOnceAllIsGranted() {
        // Held for the shadow calls below, which read the intents and permission requests this
        // activity made.
        val activity = rule.activity
        shown("Permissions needed", "Camera", "Precise location", "Nearby Wi-Fi devices", "Location services are off")
        rule.onNodeWithText("New measurement").assertIsNotEnabled()
        click("Turn on location")
        // nextStartedActivity returns the next intent the activity started and removes it, so each
        // check sees a new intent.
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).nextStartedActivity.action)

        click("Grant permissions")
        val request = shadowOf(activity).lastRequestedPermission
        assertTrue(request.requestedPermissions.toSet().containsAll(listOf(CAMERA, ACCESS_FINE_LOCATION, NEARBY_WIFI_DEVICES)))
        // Answers the app's request as the system dialog would, with every requested permission
        // denied.
        activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        shown("A permission was denied for good")
        gone("Grant permissions")
        click("Open app settings")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The app's details page is opened with a package: URI that holds the app's id.
        assertEquals("package:de.melvivo.wifiarmap", settings.dataString)

        grantAll()
        location(true)
        // Granting in the shadow does not redraw the screen by itself. Pausing to STARTED and
        // resuming again lets the card read permissions and location anew, and the card then goes
        // away.
        rule.activityRule.scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        gone("Permissions needed")
        rule.onNodeWithText("New measurement").assertIsEnabled()
    }

    @Test
    fun savedRowShowsStatsOrUnreadableTextAndOpensDetail() {
        // Sample 2 switches to a second BSSID and sample 3 switches back, which gives the two AP
        // changes in the summary.
        val s = walk(4).mapIndexed { i, it -> if (i == 2) it.copy(bssid = "aa:bb:cc:dd:ee:02") else it }
        // The fifth sample repeats the fourth, 500 ms later, at x = 10 m. The step from 0.9 m to
        // 10 m is the one jump. The path is 3 × 0.3 + 9.1 = 10.0 m, and the duration is 4 × 500 ms
        // = 0:02 min.
        val id = save(s + s[3].copy(timestampMs = s[3].timestampMs + 500, x = 10f))
        // A file the CSV reader cannot parse. Its row shows the "cannot be read" text, and the
        // rest of the list still loads.
        File(app.filesDir, "measurements/wifimap_broken.csv").writeText("no,header\n")
        reloadHome()
        val summary = "5 points · 0:02 min · 10.0 m · 2 access points · AP changes: 2 · 1 jump"
        await(summary)
        shown("File cannot be read: ")
        click(summary)
        // The detail screen names the file as the id returned by save, plus ".csv".
        await("File: $id.csv")
        shown("Share CSV")
    }

    @Test
    fun debugScreenShowsStateRestartsWifiCopiesReportAndClearsLog() {
        // ViewModelProvider on the activity returns the same MainViewModel that the screens use.
        val vm = viewModel(rule.activity)
        connectWifi(-48, bssid = "aa:bb:cc:dd:ee:07", ssid = "Home")
        awaitWifi(vm, -48)
        click("Diagnostics")
        await("Wi-Fi: RSSI -48 dBm")
        shown(
            "Wi-Fi: BSSID aa:bb:cc:dd:ee:07  SSID \"Home\"", "Permission CAMERA: granted",
            "Permission NEARBY_WIFI_DEVICES: granted", "Location services: on", "Recording: off, 0 points",
        )

        // The restart stops the poller and starts it again. substringAfter gives "" until "(change
        // #2)" is in the log, so the wait only ends once a poll is logged after that marker.
        click("Restart Wi-Fi reading")
        rule.waitUntil(5_000) { "WIFI poll bssid" in DebugLog.snapshot().substringAfter("(change #2)", "") }
        await("WIFI poller stopped")

        click("Copy report")
        // The non-null assertion fails the test if the report was not put on the clipboard.
        val clip = rule.activity.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text.toString()
        assertTrue(clip, clip.startsWith("== Wi-Fi Map status report ==\n"))
        assertTrue(clip, "Wi-Fi: RSSI -48 dBm" in clip && "WIFI poller stopped" in clip)
        shown("Report with the last 120 log lines copied to the clipboard.")

        click("Clear log")
        shown("The log is empty.")
        gone("WIFI poller stopped")
    }

    @Test
    fun settingsLanguageIsSavedAndAppliedAtOnce() {
        click("Settings")
        click("Deutsch")
        await("Einstellungen")
        // LocaleHelper.saved reads the stored choice, so this checks that the language is saved
        // and not only shown.
        assertEquals(AppLanguage.GERMAN, LocaleHelper.saved(app))
        shown("Sprache", "Systemstandard", "Zurück")

        click("Systemstandard")
        // Going back to the system default brings the screen back to the test's en-US texts.
        await("Language")
        assertEquals(AppLanguage.SYSTEM, LocaleHelper.saved(app))
        click("Back")
        shown("New measurement")
    }

    @Test
    fun systemBackGoesHomeOrToDetailAndIsLeftToTheSystemOnHome() {
        save(walk(3))
        click("Settings")
        // From Settings and from Diagnostics, back leads to Home, where the saved row shows up.
        back()
        await("3 points")
        click("Diagnostics")
        back()
        shown("Saved measurements")

        click("3 points")
        await("Share CSV")
        // The Heatmap button may lie below the visible area of the detail screen, so it is
        // scrolled into view first.
        rule.onNodeWithText("Heatmap").performScrollTo().performClick()
        await("Export PNG")
        // From the heatmap, back leads to the detail screen and not to Home.
        back()
        shown("Share CSV")
        gone("Export PNG")
        back()
        shown("Saved measurements")

        // Kept before the last back press, so isFinishing is checked on this same instance.
        val activity = rule.activity
        // On Home the app does not handle back, so the system finishes the activity.
        back()
        assertTrue(activity.isFinishing)
    }
}
