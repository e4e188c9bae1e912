package de.melvivo.wifiarmap

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would, with Robolectric as the Android host: MainActivity is launched
 * and resumed, and the AR renderer gets the calls that GLSurfaceView's GL thread makes on a phone
 * (Robolectric runs no GL thread). Prints the texts on screen and writes a screenshot to
 * `target/start-screenshot.png`. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        val vm = ViewModelProvider(rule.activity)[MainViewModel::class.java]
        val view = rule.activity.window.decorView
        // The GL thread's part: surface created and sized, then a few frames.
        vm.ar.onSurfaceCreated(null, null)
        vm.ar.onSurfaceChanged(null, view.width, view.height)
        repeat(3) { vm.ar.onDrawFrame(null) }
        rule.waitForIdle()

        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes()
            .flatMap { it.config[SemanticsProperties.Text] }
            .forEach { println(it.text) }

        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(shot))
        val file = File("target/start-screenshot.png")
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
