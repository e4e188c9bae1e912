package de.melvivo.wifiarmap.core.csv

import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.TrackingStatus
import java.io.IOException
import java.util.Locale

/**
 * CSV serialization of [MeasurementSample]s.
 *
 * RFC 4180-style: comma-separated, `\n` line breaks on write, fields with
 * commas, quotes or line breaks are quoted, embedded quotes are doubled.
 * A header row with exactly [COLUMNS] (or the legacy columns without
 * "rssi_age_ms") is mandatory.
 */
object CsvFormat {
    private const val BOM = '\uFEFF'

    /** Frozen column order of the format. */
    val COLUMNS =
        listOf(
            "timestamp",
            "x",
            "y",
            "z",
            "rssi_dbm",
            "bssid",
            "ssid",
            "frequency_mhz",
            "link_speed_mbps",
            "tracking_state",
            "rssi_age_ms",
        )

    // Same record format without the "rssi_age_ms" column.
    private val LEGACY_COLUMNS = COLUMNS.dropLast(1)

    fun header(): String = COLUMNS.joinToString(",")

    /** Single record without a trailing line break. */
    fun formatRow(s: MeasurementSample): String =
        arrayOf(
            s.timestampMs.toString(),
            s.x.toCoordinate(),
            s.y.toCoordinate(),
            s.z.toCoordinate(),
            s.rssiDbm.toString(),
            s.bssid,
            s.ssid,
            s.frequencyMhz.toString(),
            s.linkSpeedMbps.toString(),
            s.trackingState.name,
            s.rssiAgeMs?.toString().orEmpty(),
        ).joinToString(",") { escape(it) }

    /** Writes the complete CSV (header + records, each ending in `\n`) to [out]. */
    @Throws(IOException::class)
    fun write(
        samples: Iterable<MeasurementSample>,
        out: Appendable,
    ) {
        // Always writes '\n' line endings. Coordinates carry four decimals, so a round trip keeps
        // only 0.1 mm precision.
        out.append(header()).append('\n')
        for (s in samples) out.append(formatRow(s)).append('\n')
    }

    @Throws(IOException::class)
    fun toCsv(samples: Iterable<MeasurementSample>): String = buildString { write(samples, this) }

    /**
     * Parses CSV text back into samples.
     *
     * Accepts only the [COLUMNS] header in this order or the legacy header
     * without "rssi_age_ms", and skips empty lines. [CsvFormatException]
     * on broken structure (empty file, unexpected header, wrong field
     * count, invalid values).
     */
    fun parse(text: String): List<MeasurementSample> {
        val records = parseRecords(text)
        if (records.isEmpty()) throw CsvFormatException("File is empty")

        // Only header names are trimmed. Data fields are not, so " 1" in a numeric column fails as
        // an invalid value.
        val header = records[0].map { it.trim() }
        val hasRssiAge =
            when (header) {
                // The whole list is compared, so column order must match exactly.
                COLUMNS -> true
                LEGACY_COLUMNS -> false
                else -> throw CsvFormatException("Unexpected header: ${records[0].joinToString(",")}")
            }

        return records.drop(1).mapIndexed { index, fields ->
            val row = index + 2 // 1-based + header
            // Must be checked before indexing, so a short record cannot raise
            // IndexOutOfBoundsException.
            if (fields.size != header.size) {
                throw CsvFormatException("Record $row: ${fields.size} instead of ${header.size} fields")
            }
            try {
                MeasurementSample(
                    timestampMs = fields[0].toLong(),
                    x = fields[1].toFloat(),
                    y = fields[2].toFloat(),
                    z = fields[3].toFloat(),
                    rssiDbm = fields[4].toInt(),
                    bssid = fields[5],
                    ssid = fields[6],
                    frequencyMhz = fields[7].toInt(),
                    linkSpeedMbps = fields[8].toInt(),
                    trackingState = TrackingStatus.valueOf(fields[9]),
                    rssiAgeMs = if (hasRssiAge) fields[10].takeIf { it.isNotEmpty() }?.toInt() else null,
                )
            } catch (e: IllegalArgumentException) {
                // Covers malformed numbers and unknown tracking states.
                throw CsvFormatException("Record $row: invalid value (${e.message})")
            }
        }
    }

    /**
     * Splits the text into records and fields, RFC 4180: quoted fields
     * may contain commas, line breaks and `""` as an escaped quote.
     * Line breaks inside quotes are part of the field.
     */
    internal fun parseRecords(text: String): List<List<String>> {
        // A leading BOM would otherwise stick to the first header name and make the header match
        // fail.
        val s = text.removePrefix(BOM.toString())
        val records = mutableListOf<List<String>>()

        var fields = mutableListOf<String>()
        val field = StringBuilder()
        var inQuotes = false
        // At field START a quote opens the quoted section. Mid-field a
        // quote (e.g. unescaped inch mark in an SSID) is literal text —
        // otherwise it would swallow commas and line breaks up to the
        // next quote.
        var atFieldStart = true
        // Was anything read since the last record boundary? Prevents
        // empty lines from becoming records with an empty first field.
        var recordHasContent = false

        fun endField() {
            fields.add(field.toString())
            field.clear()
            atFieldStart = true
        }
        fun endRecord() {
            if (recordHasContent) {
                endField()
                records.add(fields)
            }
            fields = mutableListOf()
            field.clear()
            atFieldStart = true
            recordHasContent = false
        }

        var i = 0
        while (i < s.length) {
            val c = s[i]
            when {
                inQuotes -> {
                    when {
                        // The check on i + 1 avoids reading past the end when the closing quote is
                        // the last character.
                        c == '"' && i + 1 < s.length && s[i + 1] == '"' -> {
                            field.append('"')
                            i++ // skip the escaped quote
                        }
                        // After the closing quote, any further characters in the field are
                        // appended literally.
                        c == '"' -> inQuotes = false
                        else -> field.append(c)
                    }
                }
                c == '"' -> {
                    if (atFieldStart) inQuotes = true else field.append(c)
                    atFieldStart = false
                    // A line holding only "" still becomes a record with one empty field.
                    recordHasContent = true
                }
                c == ',' -> {
                    endField()
                    // So the line "a," yields two fields, the second empty.
                    recordHasContent = true // last field is empty, not a skipped line
                }
                c == '\n' -> endRecord()
                // Accepts both CRLF and a lone CR as a record break.
                c == '\r' -> {
                    if (i + 1 < s.length && s[i + 1] == '\n') i++
                    endRecord()
                }
                else -> {
                    field.append(c)
                    atFieldStart = false
                    recordHasContent = true
                }
            }
            i++
        }
        // An open quote at the end of the text would otherwise silently take the rest of the file
        // as one field.
        if (inQuotes) throw CsvFormatException("Unterminated quote at end of file")
        // Flushes the last record when the text has no trailing line break. After a trailing
        // break, recordHasContent is false and no empty record is added.
        endRecord()
        return records
    }

    /** Fixed decimal point — independent of default locale (e.g. de_DE uses commas). */
    private fun Float.toCoordinate(): String = "%.4f".format(Locale.ROOT, this)

    private fun escape(value: String): String {
        // Any value containing a quote gets quoted, so a leading quote is never read back as the
        // start of a quoted section.
        if (value.none { it == ',' || it == '"' || it == '\n' || it == '\r' }) return value
        return '"' + value.replace("\"", "\"\"") + '"'
    }
}
