/*
 * Drives PlayerStater over a NorvoViaView whose media player the test controls. Readings and play
 * states are set on the view, HTTP segment loads are dispatched to it, and the main looper's clock
 * is moved with idleFor. SyncInfo returns the collected counters as a JSON object, and stat
 * reports are logged under the vzlogger-stat tag. Each test gets a new player, view and event
 * list, with one listener that records each callback by name.
 */
package xyz.doikki.norvovia

import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import vzlogger.VPlayerConfig
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PlayerStaterTest {
    private val view = NorvoViaView(RuntimeEnvironment.getApplication())
    private val player = PlayerStater(PlayerSource("http://media.test/live.m3u8"), 1, view, VPlayerConfig())
    private val events = mutableListOf<String>()

    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))
    private fun stats() = ShadowLog.getLogsForTag("vzlogger-stat").map { it.msg }
    /**
     * Dispatches a .ts load named by its sequence number, taking 100 ms for 1000 bytes with status
     * 200.
     */
    private fun ts(index: Int) =
        view.mediaPlayer.dispatchHttpSegment(100, 1000, 200, "http://media.test/live_$index.ts")

    init {
        player.AddEventListener(object : IPlayer.NorvoViaEventListener {
            override fun OnCanPlayThrough() { events += "canPlayThrough" }
            override fun OnEof() { events += "eof" }
            override fun OnError(what: Int, message: String?) { events += "error" }
            override fun OnPause() { events += "pause" }
            override fun OnPlay() { events += "play" }
            override fun OnPlayError(dataSource: PlayerSource?, playerType: Int) { events += "playError" }
            override fun OnPlaying() { events += "playing" }
            override fun OnTimeUpdate(duration: Long) { events += "time" }
            override fun OnWaiting() { events += "waiting" }
        })
    }

    @Test
    fun playbackIsSampledReportedAndSummed() {
        assertTrue(player.Play(listOf(PlayerSource("http://media.test/live.m3u8"))))
        view.mediaPlayer.setReadings(20f, 800, 2.5f, 25f)
        // State 3 starts sampling the readings (20 fps, 2.5 drops). A logged report needs a report
        // period on the wall clock, hence the real sleep between the looper advances.
        view.setPlayState(3)
        idleFor(2000)
        Thread.sleep(3000) // a report period is measured on the wall clock
        idleFor(1000)
        assertTrue(stats().contains("drop=2.5"))
        assertTrue(stats().any { it.contains("fps(avg=20.0") })

        // State 6 opens a stall and state 7 closes it, so 1200 ms of looper time counts as one
        // stall of 1200 ms and raises the "waiting" and "canPlayThrough" events.
        view.setPlayState(6)
        idleFor(1200)
        view.setPlayState(7)
        player.Seek(5000)
        player.SetSpeed(1.5f)
        player.Pause()
        val info = player.SyncInfo()
        assertEquals(1, info.getInt("stallCount"))
        assertEquals(1200L, info.getLong("stalledTime"))
        // Every sample was taken at 20 fps, and fpsLow equals fpsCount, so each sample counted as
        // low.
        assertEquals(info.getInt("fpsCount"), info.getInt("fpsLow"))
        assertEquals(5000L, view.currentPosition)
        assertEquals(1.5f, view.speed)
        assertEquals(listOf("play", "playing", "waiting", "canPlayThrough", "pause"), events.filter { it != "time" })

        // After Pause, no further fps samples are taken during 3 s of looper time.
        idleFor(3000)
        assertEquals(info.getInt("fpsCount"), player.SyncInfo().getInt("fpsCount"))
        // Destroy logs the stall total and resets the view's state to 0; a segment dispatched
        // after that is not counted.
        player.Destroy()
        assertTrue(stats().contains("total_stall=1200"))
        assertEquals(0, view.currentPlayState)
        ts(1)
        assertEquals(0, player.SyncInfo().getInt("tsCount"))
    }

    @Test
    fun bufferingEndWithoutStartIsNoStall_andRepeatedStartKeepsTheFirst() {
        // A buffering end (7) with no start counts nothing. The second start (6) keeps the first
        // start's time, so the stall lasts 500 + 700 = 1200 ms and counts once.
        view.setPlayState(7)
        view.setPlayState(6)
        idleFor(500)
        view.setPlayState(6)
        idleFor(700)
        view.setPlayState(7)
        assertEquals(1, player.SyncInfo().getInt("stallCount"))
        assertEquals(1200L, player.SyncInfo().getLong("stalledTime"))
    }

    @Test
    fun httpSegmentsAreCountedByKindCodeAndCost() {
        // The 3500 ms .ts load and the 4000 ms playlist load are the slow ones. Error statuses, -1
        // included, are keyed by their code as text. A query string does not stop a URL from
        // counting as .m3u8.
        view.mediaPlayer.dispatchHttpSegment(3500, 1000, 200, "http://media.test/a_1.ts")
        view.mediaPlayer.dispatchHttpSegment(100, 500, 404, "http://media.test/a_2.ts")
        view.mediaPlayer.dispatchHttpSegment(100, 0, -1, "http://media.test/a_3.ts")
        view.mediaPlayer.dispatchHttpSegment(100, 250, 200, "http://media.test/a_4.ts?k=v")
        view.mediaPlayer.dispatchHttpSegment(4000, 10, 200, "http://media.test/live.m3u8")
        view.mediaPlayer.dispatchHttpSegment(100, 10, 500, "http://media.test/live.m3u8?k=v")
        view.mediaPlayer.dispatchHttpSegment(100, 10, 200, "http://media.test/a.mp4")
        val info = player.SyncInfo()
        assertEquals(3, info.getInt("tsCount"))
        assertEquals(1, info.getInt("tsSlow"))
        assertEquals(1750L, info.getLong("totalBytes"))
        assertEquals(1, info.getJSONObject("tsHttpError").getInt("404"))
        assertEquals(1, info.getJSONObject("tsHttpError").getInt("-1"))
        assertEquals(2, info.getInt("m3u8Count"))
        assertEquals(1, info.getInt("m3u8Slow"))
        assertEquals(1, info.getJSONObject("m3u8HttpError").getInt("500"))
    }

    @Test
    fun skippedSegmentCountsAsLostOnlyWhenEvictedUnfilled() {
        // Segments arrive out of order: 6 is skipped and 7 fills in late. tsDiscontinuity only
        // rises once the missing 6 has been pushed out unfilled, which has happened by the time 17
        // arrives.
        ts(5)
        ts(8)
        ts(7)
        for (i in 9..15) ts(i)
        assertEquals(0, player.SyncInfo().getInt("tsDiscontinuity"))
        ts(16)
        ts(17)
        assertEquals(1, player.SyncInfo().getInt("tsDiscontinuity"))
        // Gaps in the sequence are not HTTP errors, so no tsHttpError map appears.
        assertFalse(player.SyncInfo().has("tsHttpError"))
    }
}
