/*
 * Robolectric tests of the download tab. A link is typed or shared into HomeActivity, and
 * DownloadFragment crawls it against the two pins given to PinSite. A dialog then offers the
 * media, and a chosen video ends up as a MediaStore file plus a history row. Error cases read the
 * latest toast, which is cleared first. parseJson is also called directly with built JSON to trace
 * its title and description fallbacks.
 */
package com.dravanex.pinterestdownloader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.TestHost.idleUntil
import com.dravanex.pinterestdownloader.TestHost.offered
import com.dravanex.pinterestdownloader.TestHost.shownWhole
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.database.PinDatabase
import com.dravanex.pinterestdownloader.dialog.DownloadDialog
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import pinsite.PinSite

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The saved file is compared byte for byte with these 20,000 bytes.
     */
    private val videoBytes = ByteArray(20_000) { (it % 251).toByte() }
    /**
     * Of this pin's two videos, only V_720P is offered and the V_HLSV4 entry never appears among
     * the results. The history row stores trackedLink, not link, as link_post.
     */
    private val videoPin = PinSite.Pin(
        "4401", "vid4401", "Cat video", "A cat plays", link = "https://example.com/cat",
        trackedLink = "https://example.com/cat?t=1",
        videos = listOf(
            PinSite.Media("V_720P", "https://v.pinimg.com/videos/mc/720p/4401.mp4", 720, 1280),
            PinSite.Media("V_HLSV4", "https://v.pinimg.com/videos/hls/4401.m3u8", 720, 1280)),
        bytes = videoBytes)
    /**
     * Image offers are named width by height, so these two appear as "1000x1500" and "236x354".
     */
    private val imagePin = PinSite.Pin(
        "4402", "img4402", "Red house", "A red house",
        images = listOf(
            PinSite.Media("orig", "https://i.pinimg.com/originals/4402.jpg", 1000, 1500),
            PinSite.Media("236x", "https://i.pinimg.com/236x/4402.jpg", 236, 354)),
        bytes = ByteArray(500))

    @Before
    fun setUp() {
        PinSite.add(videoPin)
        PinSite.add(imagePin)
        TestHost.hostDownloadService()
        TestHost.hostMediaProvider()
    }

    /**
     * Defaults to a plain launch intent, and a share intent can be passed instead. first throws if
     * the activity holds no DownloadFragment.
     */
    private fun home(intent: Intent = Intent(app, HomeActivity::class.java)): DownloadFragment {
        return TestHost.home(intent).supportFragmentManager.fragments.first { it is DownloadFragment } as DownloadFragment
    }

    private fun type(fragment: DownloadFragment, link: String) {
        fragment.urlEditText.setText(link)
        fragment.downloadButton.performClick()
    }

    private fun toastAfterCrawl(fragment: DownloadFragment, link: String): String {
        // Cleared first so that the wait ends only on a toast from this crawl, not one left from
        // an earlier step.
        ShadowToast.reset()
        type(fragment, link)
        idleUntil("a toast") { ShadowToast.getLatestToast() != null }
        return ShadowToast.getTextOfLatestToast()
    }

    @Test
    fun downloadsTheChosenVideoAndSavesItInHistory() {
        val fragment = home()
        type(fragment, "https://pin.it/vid4401")
        val dialog = offered(fragment)
        assertEquals(listOf("V_720P"), dialog.results!!.map { it.name })

        // The first offer row must show its title and its download button in full before the
        // button is clicked.
        val offer = dialog.resultRecyclerView.findViewHolderForAdapterPosition(0)!!.itemView
        assertTrue(shownWhole(offer.findViewById(R.id.title)) && shownWhole(offer.findViewById(R.id.download)))
        offer.findViewById<View>(R.id.download).performClick()

        val dao = PinDatabase.getInstance(app)!!.historyDao()
        var rows = listOf<History>()
        // observeForever collects the LiveData without a lifecycle owner, and the wait below polls
        // rows until the download's row arrives.
        dao.getAllByType(PinterestObject.VIDEO).observeForever { rows = it }
        // The row's pin link is the full pin address built from id 4401, even though the typed
        // link was the short pin.it form.
        idleUntil("the history row") { rows.any { it.link_pin == "https://www.pinterest.com/pin/4401" } }
        val row = rows.first { it.link_pin == "https://www.pinterest.com/pin/4401" }
        assertEquals("Cat video", row.title)
        assertEquals("A cat plays", row.description)
        assertEquals("https://example.com/cat?t=1", row.link_post)
        val saved = app.contentResolver.openInputStream(Uri.parse(row.path))!!.use { it.readBytes() }
        assertArrayEquals(videoBytes, saved)
        val columns = arrayOf(MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.DISPLAY_NAME)
        app.contentResolver.query(Uri.parse(row.path), columns, null, null, null)!!.use {
            assertTrue(it.moveToFirst())
            // Videos go under Movies, with the pin title plus ".mp4" as the display name. trimEnd
            // drops the trailing slash that a relative path may carry.
            assertEquals(listOf("Movies", "Cat video.mp4"), listOf(it.getString(0).trimEnd('/'), it.getString(1)))
        }
    }

    @Test
    fun aLinkSharedIntoTheAppIsCrawled() {
        val share = Intent(app, HomeActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Look at this https://pin.it/img4402")
        val dialog = offered(home(share))
        assertEquals(listOf("1000x1500", "236x354"), dialog.results!!.map { it.name }.sorted())
    }

    @Test
    fun crawlErrorsShowTheirToasts() {
        val fragment = home()
        // An empty field gives please_enter_link, and a link on a host other than the pin site
        // gives error_link.
        assertEquals(app.getString(R.string.please_enter_link), toastAfterCrawl(fragment, ""))
        assertEquals(app.getString(R.string.error_link), toastAfterCrawl(fragment, "https://example.com/pin/1"))
        // A page without initial-state
        assertEquals(app.getString(R.string.error_link), toastAfterCrawl(fragment, "https://www.pinterest.com/pin/9999999/"))
        // With PinSite stopped, a valid link fails with error_internet. It is started again so the
        // test ends with it running.
        PinSite.stop()
        assertEquals(app.getString(R.string.error_internet), toastAfterCrawl(fragment, "https://pin.it/vid4401"))
        PinSite.start()
    }

    @Test
    fun aLinkTypedWithoutItsSchemeIsCrawled() {
        val fragment = home()
        // A link with no scheme and with a trailing slash still reaches imagePin, and both of its
        // images are offered.
        type(fragment, "www.pinterest.com/pin/4402/")
        assertEquals(2, offered(fragment).results!!.size)
    }

    @Test
    fun anUnreachableHostOrAMissingFileFailsTheDownload() {
        val fragment = home()
        // One host does not resolve, and the other is known but lacks the file; both cases end in
        // download_fail.
        for (link in listOf("https://v9.pinimg.com/lost.mp4", "https://v.pinimg.com/videos/gone.mp4")) {
            ShadowToast.reset()
            // download is called directly on the fragment, which skips the crawl and the dialog.
            fragment.download(PinterestObject("Lost", "V_720P", 720, 1280, link, 1))
            idleUntil("a toast") { ShadowToast.getLatestToast() != null }
            assertEquals(app.getString(R.string.download_fail), ShadowToast.getTextOfLatestToast())
        }
    }

    @Test
    fun aDownloadDialogWithoutItsPinOrCancelledEarlyLeavesNothingBehind() {
        val manager = home().parentFragmentManager
        // The framework brings a dialog back after a restore without its pin.
        DownloadDialog.newInstance().show(manager, "restored")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(app.getString(R.string.error_pin_object), ShadowToast.getTextOfLatestToast())
        // Without a pin, the dialog shows error_pin_object and removes itself from the manager.
        assertNull(manager.findFragmentByTag("restored"))

        val dialog = DownloadDialog.newInstance()
        dialog.setPinObject(PinterestObject("Early", "V_720P", 720, 1280, "", 1))
        dialog.show(manager, "cancelled")
        manager.executePendingTransactions()
        // Cancelled before the service connects
        dialog.cancelButton.performClick()
        manager.executePendingTransactions()
        // Cancelling must unbind, leaving no connection to the download service.
        assertTrue(shadowOf(app).boundServiceConnections.isEmpty())
        // Robolectric still connects an unbound connection; the pin without a link ends there.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Builds the page JSON that parseJson reads at resourceResponses[0].response.data. The
     * defaults are link "l", videos null and images empty, and each pair then sets or overrides
     * one field.
     */
    private fun data(vararg fields: Pair<String, Any?>): String {
        val data = JSONObject().put("link", "l").put("videos", JSONObject.NULL).put("images", JSONObject())
        // JSONObject.put with a null value removes the key, so null is stored as JSONObject.NULL
        // to keep the key present with a null value.
        for ((key, value) in fields) data.put(key, value ?: JSONObject.NULL)
        return JSONObject().put("resourceResponses", org.json.JSONArray()
            .put(JSONObject().put("response", JSONObject().put("data", data)))).toString()
    }

    @Test
    fun parseJsonFallsBackForTitleAndDescription() {
        val fragment = home()
        val rich = JSONObject().put("title", "Rich title").put("description", "Rich text")
        // A null title falls back to grid_title, here "Grid".
        assertTrue(fragment.parseJson("p", data("title" to null, "grid_title" to "Grid", "description" to "d.")))
        assertEquals("Grid", fragment.history.title)
        // An empty title with a null grid_title falls to rich_metadata's title. The description
        // "." with a null closeup_description falls to rich_metadata's description.
        assertTrue(fragment.parseJson("p", data("title" to "", "grid_title" to null, "rich_metadata" to rich,
            "description" to ".", "closeup_description" to null)))
        assertEquals("Rich title", fragment.history.title)
        assertEquals("Rich text", fragment.history.description)
        // A null description takes closeup_description.
        assertTrue(fragment.parseJson("p", data("title" to "T", "description" to null, "closeup_description" to "Close up")))
        assertEquals("Close up", fragment.history.description)
        // The description "x" with an empty closeup_description and a rich description "y" yields
        // the no_description string, not either text.
        assertTrue(fragment.parseJson("p", data("title" to "T", "description" to "x", "closeup_description" to "",
            "rich_metadata" to JSONObject().put("description", "y"))))
        assertEquals(app.getString(R.string.no_description), fragment.history.description)

        // A missing videos key makes parseJson return false, while videos set to null, as in every
        // case above, is accepted.
        val noVideosKey = JSONObject(data("title" to "T", "description" to "D"))
        noVideosKey.getJSONArray("resourceResponses").getJSONObject(0).getJSONObject("response")
            .getJSONObject("data").remove("videos")
        assertFalse(fragment.parseJson("p", noVideosKey.toString()))
    }
}
