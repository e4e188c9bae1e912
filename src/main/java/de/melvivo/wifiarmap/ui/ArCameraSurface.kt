/*
 * Sets up one GLSurfaceView that draws frames with the view model's renderer. It is remembered so
 * that recompositions reuse it. A DisposableEffect passes host resume and pause events to the
 * view.
 */
package de.melvivo.wifiarmap.ui

import android.opengl.GLSurfaceView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import de.melvivo.wifiarmap.MainViewModel

/** GL camera surface that pauses and resumes together with the lifecycle owner. */
@Composable
fun ArCameraSurface(
    vm: MainViewModel,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current
    val glView = remember {
        GLSurfaceView(context).apply {
            setEGLContextClientVersion(2)
            // Asks GL to keep the EGL context while paused, so the renderer's GL resources can
            // survive a pause.
            preserveEGLContextOnPause = true
            setEGLConfigChooser(8, 8, 8, 8, 16, 0)
            // setRenderer must come after the EGL settings above, because GLSurfaceView throws if
            // they are changed once a renderer is set.
            setRenderer(vm.ar)
            renderMode = GLSurfaceView.RENDERMODE_CONTINUOUSLY
            keepScreenOn = true
        }
    }
    val lifecycleOwner = LocalLifecycleOwner.current
    DisposableEffect(lifecycleOwner, glView) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> glView.onResume()
                Lifecycle.Event.ON_PAUSE -> glView.onPause()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(observer)
            // Pausing here stops rendering even if no ON_PAUSE arrives before the view leaves the
            // composition.
            glView.onPause()
        }
    }
    AndroidView(factory = { glView }, modifier = modifier)
}
