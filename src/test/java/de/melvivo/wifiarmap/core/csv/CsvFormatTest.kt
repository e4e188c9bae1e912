/*
 * Checks CsvFormat's writing and parsing of measurement samples. Writing quotes fields holding
 * commas, quotes or line breaks and uses a decimal point under any default locale, so parsing the
 * output returns the same samples. Parsing also accepts the older header without rssi_age_ms, a
 * byte order mark, CRLF, blank lines and a quote inside an unquoted field, and rejects broken
 * input with CsvFormatException messages naming the record.
 */
package de.melvivo.wifiarmap.core.csv

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import java.util.Locale

class CsvFormatTest {
    private val header = CsvFormat.header()
    /**
     * A record in the legacy ten-column form; appending one field gives the current eleven-column
     * form.
     */
    private val row = "1,0.5,1,-2,-50,aa:bb,net,2412,72,TRACKING"

    private fun sample(ssid: String, age: Int?) =
        MeasurementSample(1700000000123, 1.5f, -0.25f, 2f, -61, "aa:bb", ssid, 5180, 866, TrackingStatus.PAUSED, age)

    private fun assertError(text: String, part: String) {
        try {
            CsvFormat.parse(text)
            fail("no error for: $text")
        } catch (e: CsvFormatException) {
            assertTrue(e.message, e.message!!.contains(part))
        }
    }

    @Test
    fun roundTripQuotesAndPointInAnyLocale() {
        // The first ssid holds a comma, quotes, a newline and a carriage return; the second starts
        // with a quote and has an age.
        val samples = listOf(sample("a,\"b\"\nc\r", null), sample("\"lead", 42))
        val old = Locale.getDefault()
        val csv = try {
            // The German locale would write decimal commas; restoring it in finally keeps other
            // tests unaffected.
            Locale.setDefault(Locale.GERMANY)
            CsvFormat.toCsv(samples)
        } finally {
            Locale.setDefault(old)
        }
        // Coordinates are written with four decimals and a point.
        assertTrue(csv, csv.contains(",1.5000,-0.2500,2.0000,"))
        assertEquals(samples, CsvFormat.parse(csv))
    }

    @Test
    fun readsLegacyHeaderBomCrlfEmptyLinesAndLiteralMidFieldQuote() {
        val legacy = header.removeSuffix(",rssi_age_ms")
        // The BOM, CRLF endings, blank lines and a lone trailing CR are skipped; the second record
        // has a quote mid-field.
        val parsed = CsvFormat.parse("\uFEFF$legacy\r\n\r\n$row\r\n\n${row.replace(",net,", ",5\" tv,")}\r")
        assertEquals(2, parsed.size)
        assertNull(parsed[0].rssiAgeMs)
        assertEquals(-2f, parsed[0].z)
        assertEquals("5\" tv", parsed[1].ssid)
        assertEquals(7, CsvFormat.parse("$header\n$row,7")[0].rssiAgeMs)
    }

    @Test
    fun rejectsBrokenFiles() {
        assertError("\n\r\n", "empty")
        assertError("timestamp,x\n", "Unexpected header")
        assertError(header.replace("x,y", "y,x"), "Unexpected header")
        // Records count the header as 1; the second data row has 10 fields where the first had 11.
        assertError("$header\n$row,\n$row\n", "Record 3: 10 instead of 11")
        assertError("$header\n$row,x\n", "Record 2: invalid value")
        // An unknown tracking name fails like a non-numeric age.
        assertError("$header\n${row.replace("TRACKING", "LOST")},\n", "Record 2: invalid value")
        // A quote opened at a field's start and never closed.
        assertError("$header\n${row.replace(",net,", ",\"net,")},\n", "Unterminated quote")
    }
}
