package com.dravanex.pinterestdownloader

import android.content.DialogInterface
import android.net.Uri
import android.os.Build
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.TestHost.idleUntil
import com.dravanex.pinterestdownloader.TestHost.texts
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import com.dravanex.pinterestdownloader.util.SettingUtils
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.ls.directoryselector.DirectoryDialog
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import pinsite.PinSite
import java.io.File

/** The update check (remote config) and the download folder. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    @After
    fun tearDown() {
        System.clearProperty(FirebaseRemoteConfig.BACKEND_URL)
    }

    private fun homeWithConfig(json: String): HomeActivity {
        // The JSON becomes the backend's whole answer: every key in it replaces the active values,
        // and keys absent from it fall back to the XML defaults.
        val config = File(app.filesDir, "config.json").apply { writeText(json) }
        System.setProperty(FirebaseRemoteConfig.BACKEND_URL, config.toURI().toString())
        return TestHost.home()
    }

    /**
     * Only the latest dialog is checked, and only if it is an AlertDialog whose visible texts
     * include the update title. Any other dialog gives null, so it is not mistaken for the prompt.
     */
    private fun updateDialog() = (ShadowDialog.getLatestDialog() as? AlertDialog)
        ?.takeIf { texts(it.window!!.decorView).contains(app.getString(R.string.title_dialog_update)) }

    @Test
    fun aNewerVersionOffersTheStore() {
        val home = homeWithConfig("""{"update_version_number": 5, "update_store_url": "https://store.example/new"}""")
        idleUntil("the update dialog") { updateDialog() != null }
        updateDialog()!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idling runs the click's posted work, so the started activity is recorded before
        // nextStartedActivity is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Uri.parse("https://store.example/new"), shadowOf(home).nextStartedActivity.data)
    }

    @Test
    fun theSameVersionOffersNothing() {
        homeWithConfig("""{"update_version_number": 1, "update_store_url": "https://store.example/same"}""")
        // A missing dialog cannot be waited for, so this waits for the fetched store URL to become
        // active. Only then is the absence of the dialog meaningful.
        idleUntil("the fetch") { Firebase.remoteConfig.getString("update_store_url") == "https://store.example/same" }
        // Runs whatever the app posted once the fetch ended, so a dialog, if one were shown, would
        // exist by the assert.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(null, updateDialog())
    }

    @Test
    fun theChosenFolderReceivesDownloadsBeforeAndroidO() {
        // Marks the first run as past; StartTest shows that a splash started after this call goes
        // straight to HomeActivity.
        SettingUtils.setFirstRun()
        // The chooser lists only directories, so "Pins" has to exist on disk under the current
        // folder to appear in its list.
        val chosen = File(SettingUtils.folder, "Pins").apply { mkdirs() }
        val home = TestHost.home()
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_folder))
        // DirectoryDialog is a platform android.app.DialogFragment, so it lives in fragmentManager
        // and not in supportFragmentManager. Running the pending transaction creates its dialog
        // before the lookup by tag.
        home.fragmentManager.executePendingTransactions()
        val chooser = (home.fragmentManager.findFragmentByTag("directoryDialog") as DirectoryDialog).dialog as android.app.AlertDialog
        val list = listIn(chooser.window!!.decorView)!!
        shadowOf(Looper.getMainLooper()).idle()
        // Position 0 is always "..", so the first position whose item is "Pins" opens that folder.
        // If no item matches, first throws and the test fails.
        list.performItemClick(null, (0 until list.count).first { list.getItemAtPosition(it) == "Pins" }, 0)
        // The positive button hands the folder that is currently open, now Pins, to the activity's
        // listener.
        chooser.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(chosen.absolutePath, SettingUtils.folder)

        // The bytes run 0 to 255 and repeat, with toByte wrapping: 200 becomes -56 and 256 becomes
        // 0. A truncated or shifted copy therefore fails the comparison.
        val bytes = ByteArray(3000) { it.toByte() }
        // PinSite will serve this pin at pin.it/fold4501 and its one video at the path
        // /videos/mc/720p/4501.mp4, whose body is these bytes.
        PinSite.add(PinSite.Pin("4501", "fold4501", "Folder cat", "d",
            videos = listOf(PinSite.Media("V_720P", "https://v.pinimg.com/videos/mc/720p/4501.mp4", 720, 1280)), bytes = bytes))
        // Robolectric creates no bound service, so this has to run before the download button is
        // pressed.
        TestHost.hostDownloadService()
        val fragment = home.supportFragmentManager.fragments.filterIsInstance<DownloadFragment>().single()
        fragment.urlEditText.setText("https://pin.it/fold4501")
        fragment.downloadButton.performClick()
        val resolutions = TestHost.offered(fragment)
        // For the rest of the download, code that reads Build.VERSION.SDK_INT sees N_MR1, a
        // release before Android O, as the test name says.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.N_MR1)
        try {
            resolutions.download(0)
            idleUntil("the download") { ShadowToast.getTextOfLatestToast() == app.getString(R.string.download_successful) }
        } finally {
            // The finally sets VANILLA_ICE_CREAM even when the wait times out, so the lowered
            // value does not leak into later tests.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.VANILLA_ICE_CREAM)
        }
        // single fails if the chosen folder holds no .mp4 file, or more than one.
        assertArrayEquals(bytes, chosen.listFiles()!!.single { it.name.endsWith(".mp4") }.readBytes())
    }

    /**
     * Searches depth first and returns the view itself if it is a ListView, otherwise the first
     * ListView among its children. A leaf that is not a list gives null.
     */
    private fun listIn(view: View): ListView? = view as? ListView
        ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).firstNotNullOfOrNull { listIn(group.getChildAt(it)) } }
}
