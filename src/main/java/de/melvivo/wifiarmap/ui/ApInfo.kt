/*
 * Immutable value holding a BSSID, its frequency in MHz and a count.
 */
package de.melvivo.wifiarmap.ui

/**
 * As a data class, instances with all three fields equal compare equal.
 */
data class ApInfo(val bssid: String, val frequencyMhz: Int, val count: Int)
