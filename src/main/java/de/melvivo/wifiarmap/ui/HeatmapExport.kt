/*
 * Draws a heatmap scene off-screen into a bitmap 1800 px wide and saves it as a PNG under the
 * app's files directory. writePng calls render, which sizes the bitmap from the scene bounds and
 * runs drawHeatmapScene through a CanvasDrawScope bound to that bitmap.
 */
package de.melvivo.wifiarmap.ui

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Canvas
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import java.io.File
import java.io.FileOutputStream
import kotlin.math.roundToInt

/** Renders heatmap scenes to PNG files in app-private storage. */
object HeatmapExport {
    private const val WIDTH_PX = 1800
    private const val DIR_NAME = "exports"

    fun writePng(
        context: Context,
        baseName: String,
        scene: HeatmapScene,
        caption: List<String>,
        measurer: TextMeasurer,
    ): File {
        val image = render(scene, caption, measurer)
        val dir = File(context.filesDir, DIR_NAME).apply { mkdirs() }
        // A file with the same base name is overwritten.
        val file = File(dir, "$baseName.png")
        FileOutputStream(file).use { out ->
            val ok = image.asAndroidBitmap()
                .compress(Bitmap.CompressFormat.PNG, 100, out)
            // When compress returns false, this becomes an exception, so no file is returned in
            // that case.
            if (!ok) throw IllegalStateException("PNG could not be written")
        }
        return file
    }

    fun render(scene: HeatmapScene, caption: List<String>, measurer: TextMeasurer): ImageBitmap {
        val bounds = scene.bounds
        // The aspect is depth divided by width, with the width floored at 0.001 and the ratio
        // clamped to 0.6–1.4. For example, 10 m wide and 20 m deep gives 2.0, clamped to 1.4,
        // which makes an 1800×2520 px image.
        val aspect = ((bounds.maxZ - bounds.minZ).toFloat() /
            (bounds.maxX - bounds.minX).toFloat().coerceAtLeast(0.001f)).coerceIn(0.6f, 1.4f)
        val height = (WIDTH_PX * aspect).roundToInt()
        val image = ImageBitmap(WIDTH_PX, height)
        val size = Size(WIDTH_PX.toFloat(), height.toFloat())
        // A fixed density of 2 makes the 16 dp margin 32 px on every device.
        val density = Density(2f)
        val drawScope = CanvasDrawScope()
        val layoutDirection = LayoutDirection.Ltr
        val canvas = Canvas(image)

        drawScope.draw(density, layoutDirection, canvas, size) {
            val transform = ViewTransform.fit(scene.bounds, size, 16.dp.toPx())
            drawHeatmapScene(scene, transform, measurer, caption)
        }
        return image
    }
}
