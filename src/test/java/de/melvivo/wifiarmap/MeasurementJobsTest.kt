/*
 * Checks the screens for one saved measurement (detail stats, CSV sharing, heatmap filters, PNG
 * export and AR replay). launching's setUp writes the measurement before the activity starts, and
 * each test opens it from Home with openDetail. The default time zone is UTC during each test, so
 * the start time renders the same on every host. The Locale and time zone are put back afterwards.
 * AR frames are drawn by calling the renderer directly, and the overlay's state is read back from
 * DebugLog lines.
 */
package de.melvivo.wifiarmap

import android.Manifest
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.AppTestSupport.frameAt
import de.melvivo.wifiarmap.AppTestSupport.surfaceReady
import de.melvivo.wifiarmap.AppTestSupport.viewModel
import de.melvivo.wifiarmap.AppTestSupport.walk
import de.melvivo.wifiarmap.data.MeasurementRepository
import de.melvivo.wifiarmap.debug.DebugLog
import java.io.File
import java.util.Locale
import java.util.TimeZone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Jobs 8 to 12, each from one saved two-floor walk opened from the Home list: 8 samples at 1.4 m
 * (two of them with a masked BSSID), then 6 at 4.6 m; one stale reading per floor.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "en-rUS-w411dp-h891dp")
class MeasurementJobsTest {
    private val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Set in setUp, before the activity starts, and used for the file, for the AR screen and for
     * export checks.
     */
    private lateinit var id: String
    private val locale = Locale.getDefault()
    private val zone = TimeZone.getDefault()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        // With UTC, the fixed start timestamp from walk always renders as the text that
        // detailShowsStatsAccessPointsAndFile expects.
        override fun before() = TimeZone.setDefault(TimeZone.getTimeZone("UTC"))

        override fun after() {
            Locale.setDefault(locale)
            TimeZone.setDefault(zone)
        }
    }).around(
        AppTestSupport.launching(rule) {
            AppTestSupport.grantAll()
            id = AppTestSupport.save(
                (walk(8) + walk(6, y = 4.6f, startMs = 1_700_000_004_000)).mapIndexed { i, s ->
                    when (i) {
                        // Index 2 is on floor 1 and index 10 is on floor 2. These are the two
                        // stale readings that the heatmap's fresh-only filter drops.
                        2, 10 -> s.copy(rssiAgeMs = 2_000)
                        // Indices 6 and 7 both lie on floor 1, so floor 1 holds 6 samples of the
                        // real BSSID and 2 masked ones.
                        6, 7 -> s.copy(bssid = MASKED)
                        else -> s
                    }
                },
            )
        },
    )

    /**
     * Looked up from the current activity on each use.
     */
    private val vm get() = viewModel(rule.activity)
    private val file get() = MeasurementRepository(app).fileOf(id)

    /**
     * waitForIdle on every pass lets Compose settle before the condition is checked. The loop
     * gives up after 5 s of wall-clock time.
     */
    private fun until(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            rule.waitForIdle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    /**
     * Unlike assertExists, this returns a Boolean, so it can serve as a condition for until or
     * inside assertTrue/assertFalse.
     */
    private fun shown(text: String, substring: Boolean = false) =
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    private fun scrollClick(text: String) = rule.onNodeWithText(text).performScrollTo().performClick()

    private fun openDetail() {
        // "14 points ·" is the start of the saved row's summary, which appears once the list has
        // loaded.
        until("saved row") { shown("14 points ·", substring = true) }
        rule.onNodeWithText("14 points ·", substring = true).performClick()
        until("detail") { shown("Share CSV") }
    }

    /**
     * Reads the unmerged tree, so every text comes out in tree order. zipWithNext then pairs each
     * label with the text after it, which is its value.
     */
    private fun texts() = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), true)
        .fetchSemanticsNodes().flatMap { n -> n.config[SemanticsProperties.Text].map { it.text } }

    /**
     * The app shares through a chooser. The ACTION_SEND intent is in the chooser's EXTRA_INTENT,
     * and the non-null assertion fails if it is missing.
     */
    private fun sent(): Intent {
        val chooser = shadowOf(rule.activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    }

    private fun stream(send: Intent) = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!

    @Test
    fun detailShowsStatsAccessPointsAndFile() {
        openDetail()
        val texts = texts()
        // texts.toString() is the failure message, so a failed check prints everything that was
        // shown.
        assertTrue(texts.toString(), texts.any { it.startsWith("Nov 14, 2023, 10:13:20") })
        val pairs = texts.zipWithNext()
        // Traced from the data: the path is 2.1 + 2.1 + 1.5 = 5.7 m, with the 2.1 m back to x = 0
        // counted horizontally. Start to end is 0 → 1.5 m, and height is 4.6 − 1.4 = 3.2 m. RSSI
        // sums to −743 over 14 samples, which is −53. The real BSSID has 12/14 = 86 % and the
        // masked one 2/14 = 14 %. The AP changes are 01 → masked at index 6 and back at index 8.
        listOf(
            "Points" to "14", "Duration" to "0:06 min", "Path length" to "5.7 m",
            "Distance start to end" to "1.5 m", "Height range" to "3.2 m", "Position jumps" to "1",
            "RSSI min / avg / max" to "-57 / -53 / -50 dBm", "AP changes (roaming)" to "2",
            "aa:bb:cc:dd:ee:01" to "12 (86 %)", MASKED to "2 (14 %)",
        ).forEach { assertTrue("$it in $pairs", it in pairs) }
        assertTrue(shown("Red entries are hidden or empty BSSIDs", substring = true))
        assertTrue(shown("File: ${file.name} (${file.length()} bytes) in ${file.parent}"))
    }

    @Test
    fun shareCsvOffersFileProviderUri() {
        openDetail()
        scrollClick("Share CSV")
        val send = sent()
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/csv", send.type)
        // Without the read grant flag, the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        val uri = stream(send)
        assertEquals("content", uri.scheme)
        assertEquals("de.melvivo.wifiarmap.fileprovider", uri.authority)
        // Not closed: closing a ParcelFileDescriptor under Robolectric needs --add-opens java.base/java.io.
        val text = app.contentResolver.openInputStream(uri)!!.reader().readText()
        // Reading through the ContentResolver must give exactly the saved file's text.
        assertEquals(file.readText(), text)
    }

    @Test
    fun heatmapFloorsApFilterAndFreshOnly() {
        openDetail()
        scrollClick("Heatmap")
        fun fresh(n: Int, of: Int) =
            rule.onNodeWithText("Fresh readings only ($n of $of points shown)").assertExists()
        // Floor 1 is shown first: 8 points minus stale index 2 leaves 7.
        fresh(7, 8)
        scrollClick("Floor 2 · 4.6 m · 6 pts")
        // Floor 2: 6 points minus stale index 10 leaves 5.
        fresh(5, 6)
        scrollClick("Floor 1 · 1.4 m · 8 pts")
        fresh(7, 8)
        rule.onNodeWithText("00:00:00 · 5 GHz · 2", substring = true).performScrollTo().performClick()
        // The masked BSSID's 2 points are both fresh, counted against the 8 points on floor 1.
        fresh(2, 8)
        rule.onNodeWithText("dd:ee:01 · 5 GHz · 6", substring = true).performScrollTo().performClick()
        // The real BSSID has 6 points on floor 1, and one of them (index 2) is stale, so 5 are
        // shown.
        fresh(5, 8)
        scrollClick("All APs")
        // The only toggle is the fresh-only switch. Turning it off shows all 8 points.
        rule.onNode(isToggleable()).performClick()
        fresh(8, 8)
        rule.onNodeWithText("Reset view").performClick()
        click("Show in AR")
        assertEquals(Screen.ArView(id), vm.screen.value)
        rule.onNodeWithText("Start AR").assertExists()
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun exportPngWritesAndSharesImageOrReportsFailure() {
        openDetail()
        scrollClick("Heatmap")
        // A plain file where the exports folder should be, so writing the PNG fails.
        val exports = File(app.filesDir, "exports").apply { writeText("not a folder") }
        click("Export PNG")
        until("failure message") { shown("Export failed:", substring = true) }
        // No share chooser may start after a failed export.
        assertNull(shadowOf(rule.activity).nextStartedActivity)

        exports.delete()
        // Closes the failure message before the second export.
        click("OK")
        click("Export PNG")
        val png = exports.listFiles()!!.single()
        val bytes = png.readBytes()
        // The eight bytes are the standard PNG file signature.
        assertEquals(listOf(0x89, 0x50, 0x4E, 0x47, 0x0D, 0x0A, 0x1A, 0x0A), bytes.take(8).map { it.toInt() and 0xFF })
        // The image must decode as a real bitmap 1800 pixels wide.
        assertEquals(1800, BitmapFactory.decodeByteArray(bytes, 0, bytes.size)!!.width)
        val send = sent()
        assertEquals("image/png", send.type)
        // The shared URI points to the file just written in exports.
        assertEquals(png.name, stream(send).lastPathSegment)
    }

    @Test
    fun arViewDrawsNearestFloorFollowsControlsAndStops() {
        openDetail()
        scrollClick("Show in AR")
        val vm = vm
        // The GL thread's surface calls must come before Start AR, as on a phone.
        surfaceReady(vm)
        click("Start AR")
        until("AR view") { vm.arViewActive.value }
        assertTrue(vm.ar.isSessionActive)
        // Draws one frame with the phone at the given height, then returns the renderer's last "AR
        // overlay" log line with its prefix cut off.
        fun drawn(y: Float) = frameAt(vm, 0.5f, y, 0f).let {
            DebugLog.lines.value.last { "AR overlay" in it }.substringAfter("AR overlay ")
        }
        // The nearest floor follows the phone's height. The two drawn Y values differ by 3.2 m,
        // the height range between the floors.
        assertEquals("floor 0 at Y=0.05 m, yaw 0.0°, shift (0.00, 0.00), heat true (0.65), path true", drawn(1.4f))
        assertEquals("floor 1 at Y=3.25 m, yaw 0.0°, shift (0.00, 0.00), heat true (0.65), path true", drawn(4.5f))

        // Toggle 0 switches the heatmap off: only "heat" changes.
        rule.onAllNodes(isToggleable())[0].performClick()
        assertEquals("floor 1 at Y=3.25 m, yaw 0.0°, shift (0.00, 0.00), heat false (0.65), path true", drawn(4.5f))
        // Toggle 1 switches the path off; the next log line shows path false.
        rule.onAllNodes(isToggleable())[1].performClick()
        click("Adjust alignment")
        val sliders = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
        // In slider order these set opacity 0.40, yaw 10°, shift x 1.5 and shift z −0.5, and raise
        // the floor by 0.25 (3.25 + 0.25 = 3.50).
        listOf(0 to 0.4f, 1 to 10f, 2 to 1.5f, 3 to -0.5f, 4 to 0.25f).forEach { (i, v) ->
            sliders[i].performSemanticsAction(SemanticsActions.SetProgress) { it(v) }
        }
        rule.waitForIdle()
        assertEquals("floor 1 at Y=3.50 m, yaw 10.0°, shift (1.50, -0.50), heat false (0.40), path false", drawn(4.5f))
        // Reset alignment puts back yaw, shift and height but keeps the opacity and the toggles.
        scrollClick("Reset alignment")
        assertEquals("floor 1 at Y=3.25 m, yaw 0.0°, shift (0.00, 0.00), heat false (0.40), path false", drawn(4.5f))

        // More than one node has this text, so the first one is clicked.
        rule.onAllNodesWithText("Hide panels")[0].performClick()
        assertFalse(shown("Heatmap opacity", substring = true))
        click("Show panels")
        assertTrue(shown("Heatmap opacity: 40%"))
        click("Stop AR")
        assertFalse(vm.ar.isSessionActive)
        assertFalse(vm.arViewActive.value)

        click("Start AR")
        until("AR view again") { vm.arViewActive.value }
        // The back press has to run on the UI thread. It ends the AR view and its session and
        // returns to the detail screen.
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        until("detail") { shown("Share CSV") }
        assertFalse(vm.ar.isSessionActive)
        assertFalse(vm.arViewActive.value)
    }

    @Test
    fun arViewWithoutCameraShowsDeniedMessage() {
        // setUp granted every permission, so the camera is taken back after launch.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        openDetail()
        scrollClick("Show in AR")
        click("Start AR")
        until("camera message") { shown("AR needs the camera permission.") }
        assertFalse(vm.arViewActive.value)
        assertFalse(vm.ar.isSessionActive)
        rule.onNodeWithText("Start AR").assertExists()
    }

    private companion object {
        const val MASKED = "02:00:00:00:00:00"
    }
}
