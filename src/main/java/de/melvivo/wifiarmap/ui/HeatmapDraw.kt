/*
 * Draws a finished heatmap onto a Compose DrawScope, one layer after another, with later layers
 * covering earlier ones. The layers are the background, the heat raster, the path split into
 * continuous runs, the sample dots, the start marker, the scale bar, the legend and the caption.
 * World x/z positions reach the screen through ViewTransform's x and y. The raster is the one
 * exception and is placed by a canvas transform. Text is measured with the given TextMeasurer
 * before drawing, so its boxes can be sized to fit.
 */
package de.melvivo.wifiarmap.ui

import android.graphics.Bitmap
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import de.melvivo.wifiarmap.core.heatmap.HeatGrid
import de.melvivo.wifiarmap.core.heatmap.RssiColorScale
import de.melvivo.wifiarmap.core.map.PathContinuity
import de.melvivo.wifiarmap.core.map.ScaleBar

// Background fill behind the whole scene.
private val BackgroundColor = Color(0xFF14181C)

/** ARGB bitmap of the heat raster as a displayable/exportable image. */
fun HeatGrid.toImageBitmap(alpha: Int = 190): ImageBitmap =
    Bitmap.createBitmap(toArgb(alpha), cols, rows, Bitmap.Config.ARGB_8888).asImageBitmap()

/**
 * Renders a complete heatmap view: background, heat raster, trajectory with jump markers, sample dots,
 * start marker, scale bar, legend and an optional caption block.
 */
fun DrawScope.drawHeatmapScene(
    scene: HeatmapScene,
    view: ViewTransform,
    measurer: TextMeasurer,
    caption: List<String> = emptyList(),
) {
    // Filled first so every later layer paints over it.
    drawRect(BackgroundColor)

    // Heat raster: one source pixel per grid cell, scaled by the cell size in screen pixels.
    scene.grid?.let { grid ->
        scene.heatImage?.let { image ->
            val cell = (grid.cellSizeMeters * view.pixelsPerMeter).toFloat()
            // The canvas size is captured before transforming and written back in the finally
            // block, so the layers after the raster are laid out against the original size.
            val target = size
            // Paired with the restore in finally, so the translate and scale affect only the
            // raster, even if drawing throws.
            drawContext.canvas.save()
            try {
                drawContext.transform.apply {
                    // Moves to the screen position of the grid origin, then scales by the cell
                    // size, so image pixel column c lands c*cell pixels right of it. For example,
                    // 0.5 m cells at 40 px per meter give cell = 20, and a 30-column image spans
                    // 600 px.
                    translate(view.x(grid.originX.toFloat()), view.y(grid.originZ.toFloat()))
                    // A zero pivot scales about the translated origin rather than the canvas
                    // centre.
                    scale(cell, cell, pivot = Offset.Zero)
                }
                // Source and destination sizes are equal because the transform already does the
                // scaling.
                drawImage(
                    image = image,
                    srcOffset = IntOffset.Zero,
                    srcSize = IntSize(image.width, image.height),
                    dstOffset = IntOffset.Zero,
                    dstSize = IntSize(image.width, image.height),
                    filterQuality = FilterQuality.Low,
                )
            } finally {
                drawContext.canvas.restore()
                drawContext.size = target
            }
        }
    }

    // Trajectory: one polyline per continuous run so a jump can never connect unrelated parts.
    val segments = PathContinuity.segments(scene.path)
    // Each segment becomes its own Path, so no line is drawn across the gap between segments.
    for (segment in segments) {
        val polyline = Path()
        segment.forEachIndexed { index, sample ->
            val x = view.x(sample.x)
            val y = view.y(sample.z)
            // The first sample of a segment starts the subpath, and each later sample extends it.
            if (index == 0) polyline.moveTo(x, y) else polyline.lineTo(x, y)
        }
        // Dark casing under the bright core.
        drawPath(
            path = polyline,
            color = Color.Black.copy(alpha = 0.55f),
            style = Stroke(width = 4.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
        // The 1.8 dp core sits on the 4 dp casing, leaving about 1.1 dp of dark edge on each side.
        drawPath(
            path = polyline,
            color = Color.White,
            style = Stroke(width = 1.8f.dp.toPx(), cap = StrokeCap.Round, join = StrokeJoin.Round),
        )
    }
    // Every segment after the first begins right after a break, so its first sample gets a ring.
    // The first segment gets none, and an empty list draws no rings.
    for (segment in segments.drop(1)) {
        val break0 = segment.first()
        drawCircle(
            color = StatusColors.jump,
            radius = 6.dp.toPx(),
            center = Offset(view.x(break0.x), view.y(break0.z)),
            style = Stroke(width = 2.dp.toPx()),
        )
    }

    // Measurement dots: dark ring + inner circle in the RSSI color.
    for (sample in scene.points) {
        val center = Offset(view.x(sample.x), view.y(sample.z))
        // The 3.2 dp dark disc under the 2.2 dp coloured disc leaves a 1 dp ring.
        drawCircle(color = Color.Black.copy(alpha = 0.8f), radius = 3.2.dp.toPx(), center = center)
        drawCircle(
            color = Color(RssiColorScale.argb(sample.rssiDbm.toDouble())),
            radius = 2.2.dp.toPx(),
            center = center,
        )
    }

    // Start marker.
    scene.start?.let { start ->
        val center = Offset(view.x(start.x), view.y(start.z))
        drawCircle(color = Color.White, radius = 9.dp.toPx(), center = center)
        // Drawn over the 9 dp white disc, this leaves a 2 dp white border.
        drawCircle(color = StatusColors.mapStart, radius = 7.dp.toPx(), center = center)
        // The text starts 11 dp right of the centre, 2 dp past the white disc, and 8 dp above it.
        drawText(
            textMeasurer = measurer,
            text = "Start",
            topLeft = center + Offset(11.dp.toPx(), -8.dp.toPx()),
            style = TextStyle(color = Color.White, fontSize = 12.sp),
        )
    }

    // Scale bar: a calm "nice number" length in meters, labelled on screen.
    val barMeters = ScaleBar.niceLengthMeters(view.pixelsPerMeter, maxBarPx = size.width * 0.3f)
    // For example, if niceLengthMeters returns 2 m at 40 px per meter, the bar is 80 px wide. It
    // is requested to stay within 30% of the canvas width.
    val barWidth = (barMeters * view.pixelsPerMeter).toFloat()
    val barX = 12.dp.toPx()
    val barY = size.height - 14.dp.toPx()
    drawLine(Color.White, Offset(barX, barY), Offset(barX + barWidth, barY), strokeWidth = 2.dp.toPx())
    // End ticks reach 4 dp above and below the bar, and the bar itself sits 14 dp above the bottom
    // edge.
    drawLine(Color.White, Offset(barX, barY - 4.dp.toPx()), Offset(barX, barY + 4.dp.toPx()), strokeWidth = 2.dp.toPx())
    drawLine(
        Color.White,
        Offset(barX + barWidth, barY - 4.dp.toPx()),
        Offset(barX + barWidth, barY + 4.dp.toPx()),
        strokeWidth = 2.dp.toPx(),
    )
    val scaleText = ScaleBar.label(barMeters)
    drawText(
        textMeasurer = measurer,
        text = scaleText,
        topLeft = Offset(barX, barY - 24.dp.toPx()),
        style = TextStyle(color = Color.White, fontSize = 11.sp),
    )

    // Legend: a gradient on its own (backgrounded) box with real tick labels at -90 / -60 / -30 dBm.
    val tickStyle = TextStyle(color = Color.White, fontSize = 10.sp)
    // Labels are measured before layout because the box height is built from their heights.
    val unitLabel = measurer.measure("dBm", tickStyle)
    val tickLabels = listOf(-90, -60, -30).map { it to measurer.measure(it.toString(), tickStyle) }

    val legendPad = 6.dp.toPx()
    val legendGap = 3.dp.toPx()
    val legendWidth = 140.dp.toPx()
    val gradientHeight = 10.dp.toPx()
    val tickHeight = 3.dp.toPx()
    // The height stacks, from top to bottom, padding, the unit label, a gap, the gradient, the
    // ticks, a gap, one tick-label row and padding. The row takes the first label's height, since
    // all labels share one style.
    val boxWidth = legendWidth + 2 * legendPad
    val boxHeight =
        legendPad + unitLabel.size.height + legendGap + gradientHeight + tickHeight + legendGap +
            tickLabels.first().second.size.height + legendPad
    // Anchors the box 12 dp in from the bottom-right corner.
    val boxLeft = size.width - boxWidth - 12.dp.toPx()
    val boxTop = size.height - boxHeight - 12.dp.toPx()
    val gradLeft = boxLeft + legendPad
    val gradTop = boxTop + legendPad + unitLabel.size.height + legendGap

    drawRect(Color.Black.copy(alpha = 0.6f), Offset(boxLeft, boxTop), Size(boxWidth, boxHeight))
    drawText(unitLabel, topLeft = Offset(gradLeft, boxTop + legendPad))

    // The seven colours are spread evenly across the gradient width; the dBm value of each stop is
    // discarded.
    val legendBrush =
        Brush.horizontalGradient(
            colors = RssiColorScale.legendStops(count = 7).map { (_, argb) -> Color(argb) },
            startX = gradLeft,
            endX = gradLeft + legendWidth,
        )
    drawRect(legendBrush, topLeft = Offset(gradLeft, gradTop), size = Size(legendWidth, gradientHeight))
    for ((dbm, label) in tickLabels) {
        // The tick position is the value's fraction along the colour scale times the width. For
        // example, a fraction of 0.5 puts the tick 70 dp into the gradient.
        val tickX = gradLeft + (RssiColorScale.fraction(dbm.toDouble()).toFloat() * legendWidth)
        drawLine(
            color = Color.White,
            start = Offset(tickX, gradTop + gradientHeight),
            end = Offset(tickX, gradTop + gradientHeight + tickHeight),
            strokeWidth = 1.dp.toPx(),
        )
        // The label is centred under its tick, but kept 2 dp inside the box so the outer labels do
        // not spill past its edges.
        val labelX = (tickX - label.size.width / 2f).coerceIn(
            boxLeft + 2.dp.toPx(),
            boxLeft + boxWidth - label.size.width - 2.dp.toPx(),
        )
        drawText(label, topLeft = Offset(labelX, gradTop + gradientHeight + tickHeight + legendGap))
    }

    // Caption block: one measured line per caption entry on a dark backdrop.
    if (caption.isNotEmpty()) {
        val captionStyle = TextStyle(color = Color.White, fontSize = 12.sp)
        val lines = caption.map { measurer.measure(it, captionStyle) }
        // maxOf needs a non-empty list, which the isNotEmpty check ensures. The extra 16 dp gives
        // 8 dp of padding on each side, since the box starts at 8 dp and the text at 16 dp.
        val blockWidth = lines.maxOf { it.size.width } + 16.dp.toPx()
        val blockHeight = lines.sumOf { it.size.height } + 12.dp.toPx()
        drawRect(Color.Black.copy(alpha = 0.6f), Offset(8.dp.toPx(), 8.dp.toPx()), Size(blockWidth, blockHeight))
        // Text starts 6 dp below the box top at 8 dp, which splits the 12 dp of extra height
        // evenly above and below.
        var textTop = 14.dp.toPx()
        for (line in lines) {
            drawText(line, topLeft = Offset(16.dp.toPx(), textTop))
            // Each line starts at the previous line's bottom, stacking them without extra spacing.
            textTop += line.size.height
        }
    }
}
