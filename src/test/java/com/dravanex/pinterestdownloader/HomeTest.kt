/*
 * Robolectric tests of HomeActivity itself. They cover its two tabs, pressing back twice to leave,
 * the single storage permission request, the paste button, the share and rate intents, and the
 * one-time spotlight tour over the toolbar menu.
 */
package com.dravanex.pinterestdownloader

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.TestHost.home
import com.dravanex.pinterestdownloader.TestHost.texts
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import com.dravanex.pinterestdownloader.util.ClipUtil
import com.dravanex.pinterestdownloader.util.SettingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Test
    fun twoTabsAndBackTwiceToLeave() {
        val home = home()
        assertEquals(listOf("Download", "History"), (0 until home.tabLayout.tabCount).map { home.tabLayout.getTabAt(it)!!.text })
        assertNotNull(home.tabLayout.getTabAt(1)!!.icon)

        // The first back press only toasts click_again_to_exit, and a second press right after
        // finishes the activity.
        home.onBackPressed()
        assertEquals(app.getString(R.string.click_again_to_exit), ShadowToast.getTextOfLatestToast())
        assertFalse(home.isFinishing)
        home.onBackPressed()
        assertTrue(home.isFinishing)
    }

    @Test
    fun storageIsAskedForOnceEvenWhenDenied() {
        val controller = Robolectric.buildActivity(HomeActivity::class.java).setup()
        val asked = shadowOf(controller.get()).lastRequestedPermission
        // Setting up the activity asks for write access to external storage and nothing else.
        assertEquals(listOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), asked.requestedPermissions.toList())
        // The system's dialog pauses the screen; a denial resumes it.
        controller.pause().resume()
        // The same request object means that resuming after a denial did not ask again.
        assertSame(asked, shadowOf(controller.get()).lastRequestedPermission)
    }

    @Test
    fun pasteFillsTheLinkFieldFromTheClipboard() {
        val fragment = home().supportFragmentManager.fragments.first { it is DownloadFragment } as DownloadFragment
        // With an empty clipboard, paste toasts not_found_link and leaves the field empty.
        fragment.pasteButton.performClick()
        assertEquals(app.getString(R.string.not_found_link), ShadowToast.getTextOfLatestToast())
        assertEquals("", fragment.urlEditText.text.toString())

        ClipUtil.setClipboard(app, "https://pin.it/abc")
        fragment.pasteButton.performClick()
        assertEquals("https://pin.it/abc", fragment.urlEditText.text.toString())
    }

    @Test
    fun shareAndRateTheApp() {
        val home = home()
        home.shareApp()
        val share = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        val text = share.getStringExtra(Intent.EXTRA_TEXT)!!
        assertTrue(text.startsWith(app.getString(R.string.share_app)))
        // The share text starts with the share_app string and ends with a store details query for
        // the app's own package.
        assertTrue(text.endsWith("details?id=com.dravanex.pinterestdownloader"))

        home.rateApp()
        // Rating first tries a market: link to the app's details page.
        assertEquals(Uri.parse("market://details?id=com.dravanex.pinterestdownloader"), shadowOf(home).nextStartedActivity.data)
        // Without a store app the market link fails and a browser takes the https link.
        val browser = ComponentName("org.browser", "org.browser.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(browser)
        shadowOf(app.packageManager).addIntentFilterForActivity(browser,
            IntentFilter(Intent.ACTION_VIEW).apply { addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // checkActivities(true) makes startActivity fail when no activity resolves. Only the
        // browser handles https, so the market link fails and rating falls back to the https store
        // page.
        shadowOf(app).checkActivities(true)
        home.rateApp()
        assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.dravanex.pinterestdownloader"),
            shadowOf(home).nextStartedActivity.data)
    }

    @Test
    fun theFirstHomeVisitRunsTheTourOnce() {
        val home = home()
        val decor = home.window.decorView
        val noAds = app.getString(R.string.spotlight_menu_no_ads)
        val setting = app.getString(R.string.spotlight_menu_setting)
        assertTrue(texts(decor).contains(noAds))
        // The tour overlay is the last child of the decor view, and each click on it moves the
        // tour to its next step.
        val overlay = (decor as android.view.ViewGroup).getChildAt(decor.childCount - 1)
        overlay.performClick()
        assertTrue(texts(decor).contains(setting))
        assertFalse(texts(decor).contains(noAds))
        overlay.performClick()
        assertFalse(texts(decor).contains(setting))
        // After the second step, the overlay leaves the decor and firstHome turns false.
        assertNull(overlay.parent)
        assertFalse(SettingUtils.firstHome())

        // A second home screen shows no tour.
        assertFalse(texts(home().window.decorView).contains(noAds))
    }
}
