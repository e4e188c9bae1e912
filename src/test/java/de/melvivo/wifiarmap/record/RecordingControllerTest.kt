/*
 * Checks RecordingController, which takes ArSessionController frames while recording and the
 * latest Wi-Fi reading from a StateFlow. It publishes samples, a jump count, the last skip reason
 * and a recording flag as StateFlows. begin starts and clears them, finish stops and returns the
 * samples but keeps all three, and reset clears them.
 */
package de.melvivo.wifiarmap.record

import de.melvivo.wifiarmap.ar.ArSessionController.FrameInfo
import de.melvivo.wifiarmap.core.model.Pose3
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.core.model.TrackingStatus.PAUSED
import de.melvivo.wifiarmap.core.model.TrackingStatus.TRACKING
import de.melvivo.wifiarmap.core.model.WifiReading
import de.melvivo.wifiarmap.core.sampling.SampleGate.SkipReason
import kotlinx.coroutines.flow.MutableStateFlow
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RecordingControllerTest {
    /**
     * Tests change the Wi-Fi reading by setting this flow; the next frame sees the new value.
     */
    private val wifi = MutableStateFlow<WifiReading?>(WifiReading(-55, "aa:bb:cc:dd:ee:01", "Home", 5180, 433, 0))
    private val rc = RecordingController(wifi)

    /**
     * A frame at time ms with pose x, 1.4, 0, and no pose unless tracking.
     */
    private fun frame(ms: Long, x: Float, tracking: TrackingStatus = TRACKING) =
        rc.onFrame(FrameInfo(tracking, "NONE", Pose3(x, 1.4f, 0f).takeIf { tracking == TRACKING }, ms))

    @Test
    fun samplesWhileRecordingCountsJumpsAndPublishesSkips() {
        rc.begin()
        frame(2_000, 0f)
        // 100 ms after the first sample nothing is due, so the 50 m point is not recorded.
        frame(2_100, 50f)
        frame(2_500, 0.3f, PAUSED)
        assertEquals(SkipReason.NOT_TRACKING, rc.lastSkip.value)
        wifi.value = null
        frame(2_600, 0.3f)
        assertEquals(SkipReason.NO_WIFI, rc.lastSkip.value)
        wifi.value = WifiReading(-60, "aa:bb:cc:dd:ee:02", "Home", 2412, 72, 2_600)
        frame(2_700, 0.3f)
        // An accepted frame clears lastSkip.
        assertNull(rc.lastSkip.value)
        frame(3_200, 20f)
        frame(3_700, 20.3f)
        assertEquals(listOf(0f, 0.3f, 20f, 20.3f), rc.samples.value.map { it.x })
        // The first sample has the initial reading, later ones the -60 reading set before them.
        assertEquals(listOf(-55, -60, -60, -60), rc.samples.value.map { it.rssiDbm })
        // Only 0.3 to 20 m in half a second counts as a jump.
        assertEquals(1, rc.jumpCount.value)
    }

    @Test
    fun finishKeepsJumpsAndSkipWhileBeginAndResetClearThem() {
        val cleared = Triple(0, 0, null)
        fun state() = Triple(rc.samples.value.size, rc.jumpCount.value, rc.lastSkip.value)
        fun recordJumpAndSkip(ms: Long) {
            frame(ms, 0f)
            frame(ms + 500, 20f)
            frame(ms + 600, 20f, PAUSED)
        }
        rc.begin()
        recordJumpAndSkip(1_000)
        // finish returns the two accepted samples; the paused frame after them only set lastSkip.
        assertEquals(2, rc.finish().size)
        assertFalse(rc.isRecording.value)
        assertEquals(Triple(2, 1, SkipReason.NOT_TRACKING), state())
        // Frames after finish add nothing.
        frame(3_000, 20f)
        assertEquals(2, rc.samples.value.size)

        rc.begin()
        // begin clears samples, jump count and skip.
        assertEquals(cleared, state())
        // After begin, frames from 1_100 are sampled again though earlier frames reached 3_000.
        recordJumpAndSkip(1_100)
        assertEquals(2, rc.samples.value.size)
        rc.finish()
        // reset after finish clears the kept state.
        rc.reset()
        assertEquals(cleared, state())
    }
}
