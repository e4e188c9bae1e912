package de.melvivo.wifiarmap.data

import android.content.Context
import de.melvivo.wifiarmap.core.csv.CsvFormat
import de.melvivo.wifiarmap.core.csv.CsvFormatException
import de.melvivo.wifiarmap.core.model.MeasurementSample
import de.melvivo.wifiarmap.core.model.MeasurementStats
import de.melvivo.wifiarmap.debug.DebugLog
import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter

/**
 * Local storage for measurements.
 *
 * Files live in internal storage, in `filesDir/measurements/<id>.csv`, where
 * `<id>` is `wifimap_yyyyMMdd_HHmmss` with a collision suffix `_2`, `_3`, …
 *
 * All methods do blocking file I/O.
 */
class MeasurementRepository(context: Context) {

    private val dir = File(context.filesDir, DIR_NAME).apply { mkdirs() }

    fun fileOf(id: String): File = File(dir, "$id.csv")

    /** A fresh id for `startedAtMs`, suffixed so it does not overwrite an existing file. */
    fun newId(startedAtMs: Long): String {
        // Ids have one-second resolution. If `<base>` and `<base>_2` already exist, the result is
        // `<base>_3`. Only existing files count, so an id is not reserved until it is saved.
        val base = "wifimap_" + ID_FORMAT.format(Instant.ofEpochMilli(startedAtMs))
        var id = base
        var n = 2
        while (fileOf(id).exists()) id = "${base}_${n++}"
        return id
    }

    /**
     * Writes the samples to a temp file and then moves it over the final path,
     * so the final file is never left partially written.
     */
    fun save(
        id: String,
        samples: List<MeasurementSample>,
    ): File {
        val target = fileOf(id)
        // The temp file sits in the same directory so the move stays on one file system, and its
        // `.tmp` suffix keeps it out of list(). If writing throws, the previous target is left
        // untouched. The move replaces any file with the same id.
        val temp = File(dir, "$id.csv.tmp")
        temp.bufferedWriter().use { writer ->
            CsvFormat.write(samples, writer)
        }
        Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
        DebugLog.d("SAVE ${target.name}: ${samples.size} points, ${target.length()} bytes")
        return target
    }

    /** @throws CsvFormatException if the file is corrupt. */
    fun load(id: String): LoadedMeasurement {
        val file = fileOf(id)
        val samples = CsvFormat.parse(file.readText())
        return LoadedMeasurement(id, file, samples, MeasurementStats.of(samples))
    }

    /** All measurements, newest first by measurement start time. */
    fun list(): List<MeasurementSummary> = dir
        .listFiles { file -> file.isFile && file.name.endsWith(".csv") }
        .orEmpty()
        .map { file ->
            val id = file.name.removeSuffix(".csv")
            // Only format errors are caught. A corrupt file still appears in the list, with its
            // error and modification time, while I/O errors propagate.
            try {
                val samples = CsvFormat.parse(file.readText())
                // An empty measurement has no first sample, so its start falls back to the file's
                // modification time.
                MeasurementSummary(
                    id = id,
                    startedAtMs = samples.firstOrNull()?.timestampMs ?: file.lastModified(),
                    stats = MeasurementStats.of(samples),
                    error = null,
                )
            } catch (e: CsvFormatException) {
                DebugLog.w("LIST ${file.name} unreadable: ${e.message}")
                MeasurementSummary(
                    id = id,
                    startedAtMs = file.lastModified(),
                    stats = null,
                    error = e.message,
                )
            }
        }
        .sortedByDescending { it.startedAtMs }

    private companion object {
        const val DIR_NAME = "measurements"

        // IDs use the system time zone.
        val ID_FORMAT: DateTimeFormatter = DateTimeFormatter.ofPattern("yyyyMMdd_HHmmss").withZone(ZoneId.systemDefault())
    }
}
