/*
 * Robolectric tests of the history tab. setUp stores a two-second WAV as the video's file and a
 * 40x30 PNG in MediaStore as the photo's. It inserts both rows through HistoryViewModel and
 * switches HomeActivity to the History page until both row views exist. The tests then click rows,
 * the popup menu and the info and delete buttons, and check the started intents, toasts, dialogs
 * and what remains in the list and in MediaStore. Row 0 holds the video and row 1 the photo.
 */
package com.dravanex.pinterestdownloader

import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.TestHost.idleUntil
import com.dravanex.pinterestdownloader.TestHost.shownWhole
import com.dravanex.pinterestdownloader.TestHost.texts
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.activity.ImageEditorActivity
import com.dravanex.pinterestdownloader.activity.PlayVideoActivity
import com.dravanex.pinterestdownloader.dialog.InfoDialog
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.util.ClipUtil
import com.dravanex.pinterestdownloader.viewmodel.HistoryViewModel
import com.google.android.exoplayer2.Player
import com.google.android.gms.ads.AdSize
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

@RunWith(RobolectricTestRunner::class)
class HistoryTest {
    private lateinit var home: HomeActivity
    private lateinit var list: RecyclerView
    private val video = History("Dance video", "https://example.com/dance", "People dance", PinterestObject.VIDEO,
        "https://www.pinterest.com/pin/7701", 1L, "")
    /**
     * This long link and description must still fit whole in the info dialog, whose text view
     * heights are checked against their layouts.
     */
    private val photo = History("Blue sea", "https://example.com/sea/photos/2026/summer/the-blue-sea-at-noon-from-the-cliffs",
        "The sea at noon, seen from the cliffs: waves roll onto the rocks, gulls circle above them, and a small boat sails past the lighthouse",
        PinterestObject.IMAGE, "https://www.pinterest.com/pin/880011223344", 2L, "")

    /** Two seconds of silence as 8 kHz 16-bit mono WAV. */
    private fun wav(): ByteArray {
        // 8,000 samples a second × 2 bytes × 2 seconds gives 32,000 bytes of silence after the
        // 44-byte header.
        val pcm = 32_000
        return ByteBuffer.allocate(44 + pcm).order(ByteOrder.LITTLE_ENDIAN)
            .put("RIFF".toByteArray()).putInt(36 + pcm).put("WAVEfmt ".toByteArray()).putInt(16)
            .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
            .put("data".toByteArray()).putInt(pcm).array()
    }

    @Before
    fun setUp() {
        TestHost.freshDatabase()
        TestHost.hostMediaProvider()
        // The video's path is a plain file path, while the photo's becomes a content URI.
        video.path = File(app.filesDir, "dance.wav").apply { writeBytes(wav()) }.absolutePath
        val values = ContentValues().apply { put(MediaStore.MediaColumns.DISPLAY_NAME, "sea.png") }
        val image = app.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values)!!
        app.contentResolver.openOutputStream(image)!!.use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        photo.path = image.toString()

        home = TestHost.home()
        val model = ViewModelProviders.of(home).get(HistoryViewModel::class.java)
        model.insert(video)
        model.insert(photo)
        // Page 1 is the History tab. The wait ends once a view holder exists at position 1, so
        // both rows are bound.
        home.viewPager.currentItem = 1
        list = home.findViewById(R.id.history)
        idleUntil("both rows") { list.findViewHolderForAdapterPosition(1) != null }
    }

    private fun row(position: Int): View = list.findViewHolderForAdapterPosition(position)!!.itemView

    @Test
    fun rowsShowAndOpenTheirVideoOrImage() {
        assertEquals(listOf("Dance video", "People dance"), texts(row(0)))
        assertEquals(listOf("Blue sea", photo.description), texts(row(1)))

        // Clicking the video row starts PlayVideoActivity with the file path in its "path" extra.
        row(0).performClick()
        val play = shadowOf(home).nextStartedActivity
        assertEquals(PlayVideoActivity::class.java.name, play.component!!.className)
        assertEquals(video.path, play.getStringExtra("path"))
        val player = Robolectric.buildActivity(PlayVideoActivity::class.java, play).setup().get()
        // Two seconds of audio can play out between two looks: ENDED comes only after READY.
        idleUntil("the player to be ready") { player.player!!.playbackState in listOf(Player.STATE_READY, Player.STATE_ENDED) }
        // The player reports the WAV's two seconds as 2,000 ms.
        assertEquals(2000L, player.player!!.duration)

        // The photo row opens ImageEditorActivity, titled with the row's title, and the image
        // loads after a wait.
        row(1).performClick()
        val show = shadowOf(home).nextStartedActivity
        val editor = Robolectric.buildActivity(ImageEditorActivity::class.java, show).setup().get()
        assertEquals("Blue sea", editor.supportActionBar!!.title)
        idleUntil("the image") { editor.photo.drawable != null }
    }

    @Test
    fun theImageScreenWithoutAnImageCloses() {
        // Started with no extras, the image screen toasts error_open_image and finishes.
        val editor = Robolectric.buildActivity(ImageEditorActivity::class.java).setup().get()
        assertEquals(app.getString(R.string.error_open_image), ShadowToast.getTextOfLatestToast())
        assertTrue(editor.isFinishing)
    }

    /**
     * Always acts on row 0, the video, through its popup menu.
     */
    private fun menuAction(id: Int) {
        row(0).findViewById<View>(R.id.historyMenu).performClick()
        ShadowPopupMenu.getLatestPopupMenu().menu.performIdentifierAction(id, 0)
    }

    @Test
    fun theRowMenuCopiesOpensSharesAndShowsTheFile() {
        menuAction(R.id.copy_link)
        // copy_link puts the pin link on the clipboard, and ClipUtil reads it back.
        assertEquals(video.link_pin, ClipUtil.getClip(app))
        assertEquals(app.getString(R.string.copied_to_clipboard), ShadowToast.getTextOfLatestToast())

        menuAction(R.id.open_link)
        val open = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, open.action)
        assertEquals(Uri.parse(video.link_pin), open.data)

        menuAction(R.id.share)
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertEquals("video/*", share.type)
        assertEquals(Uri.parse(video.path), share.getParcelableExtra(Intent.EXTRA_STREAM))

        menuAction(R.id.show_folder)
        assertEquals(video.path, ShadowToast.getTextOfLatestToast())
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    fun infoShowsTheTitleDescriptionAndLinks() {
        // Native graphics and a 360dp by 640dp xhdpi screen give real text layouts and sizes to
        // measure.
        row(1).findViewById<View>(R.id.historyInfo).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val info = ShadowDialog.getLatestDialog() as InfoDialog
        assertTrue(shownWhole(info.titleTextView))
        val shown = texts(info.window!!.decorView)
        assertEquals(listOf("Title : Blue sea", "Description : " + photo.description, "Link : " + photo.link_pin,
            "Tracked link : " + photo.link_post), shown)
        for (text in listOf(info.titleTextView, info.descriptionTextView, info.pinterestLinkTv, info.trackedLinkTv)) {
            // Each view must be at least as tall as its laid-out text plus padding, so that no
            // wrapped line is cut off.
            assertTrue(text.height >= text.layout.height + text.paddingTop + text.paddingBottom)
        }
        val root = info.adView.parent as View
        // The dialog's inner width must hold a standard 320dp banner, which is 640 px at xhdpi.
        assertTrue(root.width - root.paddingLeft - root.paddingRight >= AdSize.BANNER.getWidthInPixels(info.context))
    }

    @Test
    fun deleteAsksAndRemovesTheRowAndTheFile() {
        row(1).findViewById<View>(R.id.historyDelete).performClick()
        var ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(texts(ask.window!!.decorView).contains(app.getString(R.string.delete_photo)))
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil("the dialog to close") { !ask.isShowing }
        assertEquals(2, list.adapter!!.itemCount)

        row(1).findViewById<View>(R.id.historyDelete).performClick()
        ask = ShadowDialog.getLatestDialog() as AlertDialog
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil("the row to go") { list.adapter!!.itemCount == 1 }
        // After confirming, both the row and the photo's MediaStore entry are gone, and the query
        // yields null or an empty cursor.
        assertNull(app.contentResolver.query(Uri.parse(photo.path), null, null, null, null)?.takeIf { it.moveToFirst() })

        row(0).findViewById<View>(R.id.historyDelete).performClick()
        ask = ShadowDialog.getLatestDialog() as AlertDialog
        // The remaining row is the video, and its dialog asks with delete_video instead of
        // delete_photo.
        assertTrue(texts(ask.window!!.decorView).contains(app.getString(R.string.delete_video)))
    }
}
