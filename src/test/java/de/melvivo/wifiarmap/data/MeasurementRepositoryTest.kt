/*
 * Checks MeasurementRepository, which keeps each measurement as <id>.csv in a measurements folder
 * under the app's files dir. It names new ids after the start second and avoids taken ones,
 * overwrites on save, loads samples with their stats, and lists measurements newest first while
 * reporting unreadable files instead of failing.
 */
package de.melvivo.wifiarmap.data

import de.melvivo.wifiarmap.AppTestSupport.app
import de.melvivo.wifiarmap.AppTestSupport.walk
import de.melvivo.wifiarmap.core.csv.CsvFormatException
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MeasurementRepositoryTest {
    private val repo = MeasurementRepository(app)
    private val dir = File(app.filesDir, "measurements")

    @Test
    fun newIdNamesTheStartSecondAndSkipsTakenIds() {
        val id = repo.newId(1_709_294_400_000)
        // The id is built from the start time down to the second; the pattern leaves the day's
        // last digit open.
        assertTrue(id, id.matches(Regex("wifimap_2024030[12]_\\d{6}")))
        repo.save(id, walk(1))
        repo.save("${id}_2", walk(1))
        // With the id and its _2 form taken, a start in the same second gets _3.
        assertEquals("${id}_3", repo.newId(1_709_294_400_999))
    }

    @Test
    fun saveOverwritesAndLoadsBack() {
        repo.save("m", walk(3))
        val samples = walk(2, y = 0.7f)
        repo.save("m", samples)
        val loaded = repo.load("m")
        assertEquals(samples, loaded.samples)
        assertEquals(2, loaded.stats.count)
        // Both saves wrote the same m.csv and nothing else is left in the folder.
        assertEquals(listOf("m.csv"), dir.list()!!.toList())
        File(dir, "bad.csv").writeText("garbage")
        // Loading an unreadable file throws the parse error.
        assertThrows(CsvFormatException::class.java) { repo.load("bad") }
    }

    @Test
    fun listIsNewestFirstByStartWithCorruptFilesAndNoTmp() {
        repo.save("a", walk(2, startMs = 3_000_000))
        repo.save("b", walk(2, startMs = 1_000_000))
        // Modification times run against start times, so the order shows it follows the first
        // sample's timestamp.
        File(dir, "a.csv").setLastModified(1_000)
        File(dir, "b.csv").setLastModified(9_000_000)
        repo.save("e", emptyList()).setLastModified(2_500_000)
        File(dir, "bad.csv").apply { writeText("garbage") }.setLastModified(2_000_000)
        // A .tmp file is not listed.
        File(dir, "c.csv.tmp").writeText("garbage")
        val list = repo.list()
        assertEquals(listOf("a", "e", "bad", "b"), list.map { it.id })
        // Files without a first sample take their time from the modification time.
        assertEquals(listOf(3_000_000L, 2_500_000L, 2_000_000L, 1_000_000L), list.map { it.startedAtMs })
        assertEquals(listOf(2, 0, null, 2), list.map { it.stats?.count })
        // A corrupt file carries the parse message and no stats; the empty one has stats with
        // count 0.
        assertEquals(listOf(null, null, "Unexpected header: garbage", null), list.map { it.error })
    }
}
