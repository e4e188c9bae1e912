/*
 * Holds one whole-dBm signal reading at a horizontal x/z spot.
 */
package de.melvivo.wifiarmap.core.heatmap

data class HeatPoint(val x: Float, val z: Float, val rssiDbm: Int)
