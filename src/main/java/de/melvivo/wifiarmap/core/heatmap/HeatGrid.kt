package de.melvivo.wifiarmap.core.heatmap

/**
 * A 2D grid of RSSI (dBm) over horizontal x/z space.
 *
 * Cells without data contain [Float.NaN].
 */
class HeatGrid(
    val originX: Double,
    val originZ: Double,
    val cellSizeMeters: Double,
    val cols: Int,
    val rows: Int,
    /** Row-major: `values[row * cols + col]`, dBm, NaN = no data. */
    val values: FloatArray,
) {
    init {
        // A size mismatch throws IllegalArgumentException, so valueAt's row * cols + col indexing
        // always matches the grid shape.
        require(values.size == cols * rows)
    }

    fun valueAt(col: Int, row: Int): Float = values[row * cols + col]

    /** Number of cells that hold a value. */
    fun coveredCells(): Int = values.count { !it.isNaN() }

    /** Renders the grid to an ARGB IntArray (NaN cells become fully-transparent). */
    fun toArgb(alpha: Int = 190): IntArray = IntArray(values.size) { i ->
        val v = values[i]
        // 0 is ARGB with zero alpha, which is fully transparent.
        if (v.isNaN()) 0 else RssiColorScale.argb(v.toDouble(), alpha)
    }
}
