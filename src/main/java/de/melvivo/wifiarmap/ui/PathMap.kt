/*
 * Draws tracked samples as a top-down map of the x/z ground plane. A projection is fitted to the
 * canvas size and margin, and every screen coordinate goes through it. PathContinuity splits the
 * samples into runs, and each run is stroked on its own. Markers for jumps, the start and the
 * current position come next, then a scale bar. Each layer draws over the earlier ones. With no
 * samples, only the background and a centred hint text appear.
 */
package de.melvivo.wifiarmap.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melvivo.wifiarmap.R
import de.melvivo.wifiarmap.core.map.PathContinuity
import de.melvivo.wifiarmap.core.map.PathProjection
import de.melvivo.wifiarmap.core.map.ScaleBar
import de.melvivo.wifiarmap.core.model.MeasurementSample

/**
 * Zeichnet den getrackten Pfad in der Bodenebene (x/z) auf einen Hintergrund:
 * Verbindungslinien zwischen den Stichproben, Startpunkt, aktuelle Position
 * und einen Maßstab.
 *
 * Jede [PathContinuity]-Slice wird als eigene Linie gezogen; am ersten Punkt
 * jeder weiteren Slice wird statt einer Verbindung ein Sprung-Symbol gezeichnet.
 */
@Composable
fun PathMap(
    samples: List<MeasurementSample>,
    modifier: Modifier = Modifier,
    margin: Dp = 14.dp,
    background: Color = Color.Black.copy(alpha = 0.55f),
    foreground: Color = Color.White,
    pathColor: Color = Color(0xFF4DD0E1),
) {
    // Remembered across recompositions so the scale label is not measured with a new measurer each
    // time.
    val textMeasurer = rememberTextMeasurer()
    val shape = RoundedCornerShape(12.dp)
    // Clipping the Box gives both the canvas and the hint text the rounded corners.
    Box(modifier = modifier.clip(shape), contentAlignment = Alignment.TopStart) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            drawRect(background)
            // Leaves just the background for an empty list, since first() and last() below would
            // throw on it.
            if (samples.isEmpty()) return@Canvas
            // Margin is converted to pixels here, so the fit keeps that inset at the current
            // screen density.
            val projection = PathProjection.fit(samples, size.width, size.height, margin.toPx())
            val runs = PathContinuity.segments(samples)

            for (run in runs) {
                val path = Path()
                run.forEachIndexed { i, s ->
                    val px = projection.screenX(s.x)
                    // The ground-plane z axis becomes the vertical screen axis; y (height) is
                    // ignored.
                    val py = projection.screenY(s.z)
                    // Each run gets its own Path starting with moveTo, so separate runs are never
                    // joined by a line.
                    if (i == 0) path.moveTo(px, py) else path.lineTo(px, py)
                }
                drawPath(
                    path = path,
                    color = pathColor,
                    style = Stroke(width = 3.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            // Sprungmarker am ersten Punkt jeder Slice nach der ersten.
            for (run in runs.drop(1)) {
                // Outlined with Stroke rather than filled, so the path beneath the jump point
                // stays visible.
                val first = run.first()
                drawCircle(
                    color = StatusColors.jump,
                    radius = 6.dp.toPx(),
                    center = Offset(projection.screenX(first.x), projection.screenY(first.z)),
                    style = Stroke(width = 2.dp.toPx()),
                )
            }

            val start = samples.first()
            // Drawn after the paths so the start dot sits on top of them.
            drawCircle(StatusColors.mapStart, 6.dp.toPx(), Offset(projection.screenX(start.x), projection.screenY(start.z)))
            val current = samples.last()
            val cx = projection.screenX(current.x)
            val cy = projection.screenY(current.z)
            // A 7 dp white disc under the 5 dp coloured one leaves a 2 dp white ring around the
            // current position.
            drawCircle(Color.White, 7.dp.toPx(), Offset(cx, cy))
            drawCircle(StatusColors.mapCurrent, 5.dp.toPx(), Offset(cx, cy))

            // Maßstab unten links, höchstens 40 % der Breite.
            val maxPixels = size.width * 0.4f
            // Chosen length in metres, capped by maxPixels; for example 5 m at 20 px/m gives a 100
            // px bar.
            val length = ScaleBar.niceLengthMeters(projection.pixelsPerMeter, maxPixels)
            val lengthPx = (projection.pixelsPerMeter * length).toFloat()
            // Bar baseline sits 10 dp above the bottom edge and starts 10 dp from the left.
            val y = size.height - 10.dp.toPx()
            val x0 = 10.dp.toPx()
            drawLine(foreground, Offset(x0, y), Offset(x0 + lengthPx, y), strokeWidth = 2.dp.toPx())
            // End ticks reach 4 dp above and below the bar, 8 dp tall in all.
            drawLine(foreground, Offset(x0, y - 4.dp.toPx()), Offset(x0, y + 4.dp.toPx()), strokeWidth = 2.dp.toPx())
            drawLine(foreground, Offset(x0 + lengthPx, y - 4.dp.toPx()), Offset(x0 + lengthPx, y + 4.dp.toPx()), strokeWidth = 2.dp.toPx())
            // Label is placed 22 dp above the bar, clear of the ticks.
            drawText(
                textMeasurer = textMeasurer,
                text = ScaleBar.label(length),
                topLeft = Offset(x0, y - 22.dp.toPx()),
                style = TextStyle(color = foreground, fontSize = 11.sp),
            )
        }
        // Drawn as a Box child, outside the Canvas, because the Canvas returns early on empty
        // input.
        if (samples.isEmpty()) {
            Text(
                text = stringResource(R.string.map_no_points),
                modifier = Modifier.align(Alignment.Center),
                color = foreground,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
