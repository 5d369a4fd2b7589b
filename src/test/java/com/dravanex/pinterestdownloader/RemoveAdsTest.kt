/*
 * Robolectric tests of ad removal. They cover the menu dialog's two buttons without a loaded ad or
 * a billing connection, and purchase results passed straight to HomeActivity's billing callbacks.
 * They also check the time limit of a timed removal, and that no banner or interstitial appears
 * while ads are removed.
 */
package com.dravanex.pinterestdownloader

import android.content.Intent
import android.os.Looper
import android.view.View
import androidx.appcompat.widget.Toolbar
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingResult
import com.dravanex.pinterestdownloader.TestHost.app
import com.dravanex.pinterestdownloader.TestHost.home
import com.dravanex.pinterestdownloader.TestHost.shownWhole
import com.dravanex.pinterestdownloader.activity.HomeActivity
import com.dravanex.pinterestdownloader.activity.ImageEditorActivity
import com.dravanex.pinterestdownloader.dialog.InfoDialog
import com.dravanex.pinterestdownloader.dialog.RemoveAdsDialog
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import com.dravanex.pinterestdownloader.fragment.HistoryFragment
import com.dravanex.pinterestdownloader.util.SettingUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class RemoveAdsTest {

    /**
     * Opens the dialog through the menu item and returns the dialog that the item showed.
     */
    private fun removeAdsDialog(home: HomeActivity): RemoveAdsDialog {
        home.onOptionsItemSelected(RoboMenuItem(R.id.menu_no_ads))
        return ShadowDialog.getLatestDialog() as RemoveAdsDialog
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun withoutALoadedAdOrAStoreNothingIsRemoved() {
        val home = home()
        val dialog = removeAdsDialog(home)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(shownWhole(dialog.removeCompletelyButton) && shownWhole(dialog.removeTenButton))
        // Without a loaded ad, removeTenButton toasts ad_is_not_loaded. Without a store,
        // removeCompletelyButton toasts billing_client_error, and neither button removes ads.
        dialog.removeTenButton.performClick()
        assertEquals(app.getString(R.string.ad_is_not_loaded), ShadowToast.getTextOfLatestToast())
        removeAdsDialog(home).removeCompletelyButton.performClick()
        assertEquals(app.getString(R.string.billing_client_error), ShadowToast.getTextOfLatestToast())
        assertFalse(SettingUtils.isRemoveAds())
    }

    @Test
    fun anOwnedOrAcknowledgedPurchaseRemovesAdsForGood() {
        // The tour, which points at menu_no_ads, is over before anything can be bought.
        SettingUtils.setFirstHome()
        val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()
        // ITEM_ALREADY_OWNED counts as bought, so ads are removed completely and a new home screen
        // hides the no-ads menu item.
        home().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.ITEM_ALREADY_OWNED).build(), null)
        assertTrue(SettingUtils.isRemoveAdsCompletely())
        assertFalse(home().findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.menu_no_ads).isVisible)

        // Clearing REMOVE_ADS undoes the complete removal, so the next two steps start with ads
        // shown.
        SettingUtils.editor.remove(SettingUtils.REMOVE_ADS).commit()
        // USER_CANCELED leaves ads in place, while an OK acknowledgement on its own removes them
        // completely.
        home().onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(), null)
        assertFalse(SettingUtils.isRemoveAdsCompletely())
        home().onAcknowledgePurchaseResponse(ok)
        assertTrue(SettingUtils.isRemoveAdsCompletely())
    }

    @Test
    fun aTimedRemovalLastsUntilItsTime() {
        // A removal time one minute ahead counts as removed but not completely removed, and one
        // millisecond in the past no longer counts.
        SettingUtils.setRemoveAdsTime(System.currentTimeMillis() + 60_000)
        assertTrue(SettingUtils.isRemoveAds())
        assertFalse(SettingUtils.isRemoveAdsCompletely())
        SettingUtils.setRemoveAdsTime(System.currentTimeMillis() - 1)
        assertFalse(SettingUtils.isRemoveAds())
    }

    @Test
    fun withAdsRemovedNoBannerOrInterstitialIsMade() {
        SettingUtils.setRemoveAdsTime(System.currentTimeMillis() + 60_000)
        val home = home()
        val fragments = home.supportFragmentManager.fragments
        // While ads are removed, the History tab's banner is gone and DownloadFragment never
        // creates an interstitial.
        assertEquals(View.GONE, fragments.filterIsInstance<HistoryFragment>().single().adView.visibility)
        assertNull(fragments.filterIsInstance<DownloadFragment>().single().mInterstitialAd)

        val history = History("Sea", "p", "d", 2, "l", 1L, "")
        // InfoDialog and ImageEditorActivity, both built for one history row, hide their banners
        // too.
        val info = InfoDialog(home, history).apply { show() }
        assertEquals(View.GONE, info.adView.visibility)
        val editor = Robolectric.buildActivity(ImageEditorActivity::class.java,
            Intent(app, ImageEditorActivity::class.java).putExtra("history", history)).setup().get()
        assertEquals(View.GONE, editor.adView.visibility)
    }
}
