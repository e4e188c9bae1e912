package de.melvivo.wifiarmap

import android.app.Application
import android.net.wifi.WifiManager
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.core.content.FileProvider
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import com.google.ar.core.Device
import com.google.ar.core.Pose
import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import de.melvivo.wifiarmap.data.MeasurementRepository
import de.melvivo.wifiarmap.debug.DebugLog
import de.melvivo.wifiarmap.perm.Permissions
import java.time.Duration
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.rules.TestRule
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowWifiInfo

/**
 * What the tests that drive the app through MainActivity share: the phone's side (permissions,
 * Wi-Fi, the ARCore device, the GL thread, the clock) and saved measurements.
 */
object AppTestSupport {
    val app: Application get() = ApplicationProvider.getApplicationContext()

    /**
     * Wraps the compose rule [activityRule]: before the activity starts, the phone's AR device and
     * the log are reset and [setUp] runs (grant permissions, save measurements).
     */
    fun launching(activityRule: TestRule, setUp: () -> Unit = {}): RuleChain =
        RuleChain.outerRule(object : ExternalResource() {
            override fun before() {
                forgetEarlierApplication()
                Device.reset()
                DebugLog.clear()
                setUp()
            }

            override fun after() = forgetEarlierApplication()
        }).around(activityRule)

    /**
     * AndroidViewModelFactory and FileProvider keep the first Application and files folder they
     * see in statics, while Robolectric makes a new Application and files folder per test.
     */
    private fun forgetEarlierApplication() {
        fun field(c: Class<*>, name: String) = c.getDeclaredField(name).apply { isAccessible = true }
        field(ViewModelProvider.AndroidViewModelFactory::class.java, "_instance").set(null, null)
        (field(FileProvider::class.java, "sCache").get(null) as MutableMap<*, *>).clear()
    }

    fun viewModel(activity: ComponentActivity): MainViewModel =
        ViewModelProvider(activity)[MainViewModel::class.java]

    /** Grants every permission the app asks for. */
    fun grantAll() = shadowOf(app).grantPermissions(*Permissions.requestList())

    /** Connects the phone to a network; WifiPoller reads it on its next poll. */
    fun connectWifi(rssi: Int, bssid: String = "aa:bb:cc:dd:ee:01", ssid: String = "Home", frequencyMhz: Int = 5180) {
        val info = ShadowWifiInfo.newInstance()
        shadowOf(info).apply {
            setRssi(rssi)
            setBSSID(bssid)
            setSSID(ssid)
            setFrequency(frequencyMhz)
            setLinkSpeed(433)
        }
        shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(info)
    }

    /** Lets time pass until WifiPoller's background loop has read [rssi]. */
    fun awaitWifi(vm: MainViewModel, rssi: Int) {
        val until = System.currentTimeMillis() + 5_000
        while (vm.wifi.reading.value?.rssiDbm != rssi) {
            check(System.currentTimeMillis() < until) { "no Wi-Fi reading of $rssi dBm" }
            // The poller's delay runs on Robolectric's clock, so time has to pass for it.
            advance(50)
            Thread.sleep(20)
        }
    }

    /** The GL thread's start, as GLSurfaceView makes it on a phone. */
    fun surfaceReady(vm: MainViewModel) {
        vm.ar.onSurfaceCreated(null, null)
        vm.ar.onSurfaceChanged(null, 1080, 1920)
    }

    /** Moves the phone to (x, y, z), lets [ms] pass and draws one frame. */
    fun frameAt(vm: MainViewModel, x: Float, y: Float, z: Float, ms: Long = 600) {
        Device.pose = Pose.makeTranslation(x, y, z)
        advance(ms)
        vm.ar.onDrawFrame(null)
    }

    /** Advances Robolectric's clock (and runs what the main looper has due). */
    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** A walk of [count] samples, 500 ms apart, 0.3 m along x per step at height [y]. */
    fun walk(count: Int, y: Float = 1.4f, startMs: Long = 1_700_000_000_000, bssid: String = "aa:bb:cc:dd:ee:01") =
        List(count) { i ->
            MeasurementSample(
                timestampMs = startMs + i * 500L, x = i * 0.3f, y = y, z = 0f,
                rssiDbm = -50 - i, bssid = bssid, ssid = "Home", frequencyMhz = 5180,
                linkSpeedMbps = 433, trackingState = TrackingStatus.TRACKING, rssiAgeMs = 100,
            )
        }

    /** Saves [samples] as the app does and returns the measurement's id. */
    fun save(samples: List<MeasurementSample>): String {
        val repo = MeasurementRepository(app)
        val id = repo.newId(samples.first().timestampMs)
        repo.save(id, samples)
        return id
    }
}
