/*
 * Hosts the main screen: a two-tab pager for downloading and history, and a toolbar menu for
 * removing ads, choosing a save folder, sharing, opening the guide and rating. onCreate builds the
 * views and starts loading a rewarded ad, connects Play Billing (whose successful setup queries
 * the remove-ads product into removeSku), and fetches Remote Config to offer an update. The
 * remove-ads dialog calls back into removeCompletely or removeTemporary. A purchase then passes
 * through onPurchasesUpdated, handlePurchase and onAcknowledgePurchaseResponse. Both paths store
 * the new ad state in SettingUtils and restart the activity, so the screen and menu are rebuilt
 * from that state.
 */
package com.dravanex.pinterestdownloader.activity

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.viewpager.widget.ViewPager

import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdCallback
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import com.google.android.material.tabs.TabLayout
import com.google.firebase.ktx.Firebase
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfig
import com.google.firebase.remoteconfig.ktx.remoteConfigSettings
import com.ls.directoryselector.DirectoryDialog
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.adapter.ViewPagerAdapter
import com.dravanex.pinterestdownloader.dialog.RemoveAdsDialog
import com.dravanex.pinterestdownloader.fragment.DownloadFragment
import com.dravanex.pinterestdownloader.fragment.HistoryFragment
import com.dravanex.pinterestdownloader.util.Constants
import com.dravanex.pinterestdownloader.util.SettingUtils
import com.takusemba.spotlight.SimpleTarget
import com.takusemba.spotlight.Spotlight

import hotchemi.android.rate.AppRate

import java.io.File

/**
 * The activity is itself the dialog, purchase, acknowledgement and directory listener, so every
 * callback registered with this arrives in the methods below.
 */
class HomeActivity : AppCompatActivity(), RemoveAdsDialog.RemoveEvent, PurchasesUpdatedListener,
    AcknowledgePurchaseResponseListener, DirectoryDialog.Listener {

    companion object {
        const val PERMISSION_REQUEST_CODE = 101
        const val TAG = "HomeActivity"
    }

    lateinit var viewPager: ViewPager
    lateinit var tabLayout: TabLayout
    lateinit var adapter: ViewPagerAdapter
    /**
     * Replaced on each initRewardAd call; removeTemporary reads isLoaded on it, which is why
     * initViews must have run before the remove-ads dialog can call in.
     */
    lateinit var rewardedAd: RewardedAd
    lateinit var billingClient: BillingClient
    /**
     * Stays null until billing setup succeeds and the product query returns at least one item;
     * removeCompletely will not start a purchase while it is null.
     */
    var removeSku: SkuDetails? = null
    /**
     * Set by a first back press and reset 2000 ms later; only a second press inside that window
     * leaves the screen.
     */
    private var doubleBackToExitPressedOnce = false
    /**
     * Held per activity instance, so a recreated activity, such as after restartActivity, may ask
     * again.
     */
    private var permissionRequested = false
    lateinit var remoteConfig: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        initViews()
        // monitor() counts this launch; the dialog on the next line appears only once the
        // thresholds set here are met: 1 install day and 100 launches.
        AppRate.with(this).setInstallDays(1).setLaunchTimes(100).setRemindInterval(100)
            .setShowLaterButton(true).monitor()
        AppRate.showRateDialogIfMeetsConditions(this)
        MobileAds.initialize(this)
        setupBillingClient()
        remoteConfig = Firebase.remoteConfig
        // With a one-hour minimum interval, fetches within the hour are answered from cached
        // values, and keys never fetched fall back to remote_config_defaults.
        remoteConfig.setConfigSettingsAsync(remoteConfigSettings { minimumFetchIntervalInSeconds = 3600 })
        remoteConfig.setDefaultsAsync(R.xml.remote_config_defaults)

        // Runs on every creation, including each restart after an ad change; the one-hour interval
        // keeps those repeats from hitting the network.
        checkVersion()
    }

    override fun onResume() {
        super.onResume()
        // Asked once a screen: a denial resumes the activity and must not bring the dialog back.
        if (!checkPermission() && !permissionRequested) {
            permissionRequested = true
            requestPermission()
        }
    }

    fun initViews() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        viewPager = findViewById(R.id.viewPager)
        tabLayout = findViewById(R.id.tabLayout)

        // Adding order fixes positions: the download fragment is tab 0 and history is tab 1, which
        // the icon code below relies on.
        adapter = ViewPagerAdapter(this, supportFragmentManager)
        adapter.add(DownloadFragment.newInstance(), getString(R.string.tab_download))
        adapter.add(HistoryFragment.newInstance(), getString(R.string.tab_history))
        viewPager.adapter = adapter
        tabLayout.setupWithViewPager(viewPager)
        // getTabAt only returns tabs once setupWithViewPager has created them, so these lines must
        // follow it or the !! throws.
        tabLayout.getTabAt(0)!!.icon = resources.getDrawable(R.drawable.ic_tab_download)
        tabLayout.getTabAt(1)!!.icon = resources.getDrawable(R.drawable.ic_tab_history)
        // Tab 0 starts selected, so only history is greyed here; after that the listener keeps the
        // selected icon white and the others grey.
        tabLayout.getTabAt(1)!!.icon!!.colorFilter =
            PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
        tabLayout.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                tab.icon!!.colorFilter = PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
                tab.icon!!.colorFilter = PorterDuffColorFilter(Color.GRAY, PorterDuff.Mode.SRC_ATOP)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })
        // Loading starts at creation so an ad has time to become ready before the user opens the
        // remove-ads dialog.
        initRewardAd()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_home, menu)
        // On API 26 and above the folder item is hidden, so the directory picker can only be
        // reached on older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            menu.findItem(R.id.menu_folder).isVisible = false
        }
        // The no-ads entry is dropped once ads are removed completely, since there is then nothing
        // left to buy.
        if (SettingUtils.isRemoveAdsCompletely()) {
            menu.findItem(R.id.menu_no_ads).isVisible = false
        }
        // The first home visit runs the tour once the menu's views are in the bar.
        if (SettingUtils.firstHome()) window.decorView.post { runSpotlight() }
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            R.id.menu_no_ads -> {
                RemoveAdsDialog(this, this).show()
                true
            }
            R.id.menu_folder -> {
                // The current folder is created first so the picker opens on a path that exists.
                val downloaded = File(SettingUtils.folder)
                if (!downloaded.exists()) {
                    downloaded.mkdirs()
                }
                val directoryDialog = DirectoryDialog.newInstance(SettingUtils.folder)
                directoryDialog.show(fragmentManager, "directoryDialog")
                true
            }
            R.id.menu_share -> {
                shareApp()
                true
            }
            R.id.menu_guide -> {
                howToUse()
                true
            }
            R.id.menu_rate -> {
                rateApp()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * Only write access to external storage is checked; onResume uses the result to decide whether
     * to ask.
     */
    private fun checkPermission(): Boolean {
        val result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        return result == PackageManager.PERMISSION_GRANTED
    }

    private fun requestPermission() {
        ActivityCompat.requestPermissions(this,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), PERMISSION_REQUEST_CODE)
    }

    /**
     * Creates a fresh ad for the reward_id unit and starts loading it. A failed load is only
     * logged and leaves isLoaded false, so removeTemporary then shows the ad_is_not_loaded toast.
     */
    fun initRewardAd() {
        rewardedAd = RewardedAd(this, getString(R.string.reward_id))
        val adLoadCallback: RewardedAdLoadCallback = object : RewardedAdLoadCallback() {
            override fun onRewardedAdLoaded() {
                super.onRewardedAdLoaded()
            }

            override fun onRewardedAdFailedToLoad(errorCode: Int) {
                super.onRewardedAdFailedToLoad(errorCode)
                Log.d(TAG, "Reward ad failed load : $errorCode")
            }
        }
        rewardedAd.loadAd(AdRequest.Builder().build(), adLoadCallback)
    }

    fun shareApp() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The shared text is the share_app message, a newline, then the store page for this app's
        // own package id.
        sendIntent.putExtra(Intent.EXTRA_TEXT,
            getString(R.string.share_app) + "\nhttps://play.google.com/store/apps/details?id=" + packageName)
        sendIntent.type = "text/plain"
        startActivity(sendIntent)
    }

    fun howToUse() {
        startActivity(Intent(this, IntroduceActivity::class.java))
    }

    /**
     * Tries the Play Store app first through a market link pinned to its package; if no activity
     * can take it, the same page opens in a browser instead.
     */
    fun rateApp() {
        try {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName"))
            intent.setPackage("com.android.vending")
            startActivity(intent)
        } catch (anfe: ActivityNotFoundException) {
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=$packageName")))
        }
    }

    fun launchNewActivity(context: Context, packageName: String) {
        // getLaunchIntentForPackage returns null when the package has no launchable activity,
        // which sends the flow to the store page below.
        val launchIntent: Intent? =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.CUPCAKE) {
                context.packageManager.getLaunchIntentForPackage(packageName)
            } else {
                null
            }

        if (launchIntent == null) {
            try {
                val goToMarket = Intent(Intent.ACTION_VIEW)
                goToMarket.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                goToMarket.data = Uri.parse("market://details?id=" + packageName)
                context.startActivity(goToMarket)
            } catch (anfe: ActivityNotFoundException) {
                startActivity(Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)))
            }
        } else {
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(launchIntent)
        }
    }

    override fun onBackPressed() {
        // The second press within the window hands over to the default back handling, which
        // finishes the activity.
        if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, R.string.click_again_to_exit, Toast.LENGTH_SHORT).show()
        // Handler() binds to this thread's looper, so the reset runs on the main thread; a press
        // more than 2 s after the first only shows the toast again.
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

    /**
     * Looks up the menu item views by id, so it works only after the menu is inflated and laid
     * out, which is why onCreateOptionsMenu posts it. The tour shows the no-ads item first, then
     * settings. The first-home flag is recorded only in the ended listener.
     */
    fun runSpotlight() {
        val settingTarget = SimpleTarget.Builder(this).setPoint(findViewById<View>(R.id.menu_setting))
            .setRadius(80f)
            .setDescription(this.getString(R.string.spotlight_menu_setting))
            .build()
        val noAdsTarget = SimpleTarget.Builder(this).setPoint(findViewById<View>(R.id.menu_no_ads))
            .setRadius(80f)
            .setDescription(this.getString(R.string.spotlight_menu_no_ads))
            .build()
        Spotlight.with(this)
            .setDuration(500L)
            .setAnimation(DecelerateInterpolator(2f))
            .setTargets(noAdsTarget, settingTarget)
            .setOnSpotlightStartedListener {  }
            .setOnSpotlightEndedListener {
                SettingUtils.setFirstHome()
            }
            .start()
    }

    /**
     * Asks for the single in-app product named by remove_ads_in_app. On OK with a non-empty list,
     * its first entry becomes removeSku. Errors are only logged, which leaves removeSku null.
     * Called only from a successful billing setup.
     */
    fun loadSku() {
        val skuList = listOf(getString(R.string.remove_ads_in_app))
        val params = SkuDetailsParams.newBuilder()
            .setSkusList(skuList)
            .setType(BillingClient.SkuType.INAPP)
            .build()

        billingClient.querySkuDetailsAsync(params) { billingResult, skuDetailsList ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                Log.d(TAG, "Get sku success")
                if (skuDetailsList != null && skuDetailsList.size > 0) {
                    removeSku = skuDetailsList[0]
                }
            } else {
                Log.d(TAG, "Get sku error : ${billingResult.responseCode}")
            }
        }
    }

    /**
     * enablePendingPurchases is required to build the client. setListener(this) routes purchase
     * results to onPurchasesUpdated. A disconnect is only logged; isReady then reports false,
     * which removeCompletely checks.
     */
    private fun setupBillingClient(){
        billingClient = BillingClient.newBuilder(this)
            .enablePendingPurchases()
            .setListener(this)
            .build()
        billingClient.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(billingResult: BillingResult) {
                when(billingResult.responseCode) {
                    BillingClient.BillingResponseCode.OK -> {
                        Log.d(TAG, "Setup finish billing")
                        loadSku()
                    } else -> {
                        Log.d(TAG, "Setup billing error : ${billingResult.responseCode}")
                    }
                }
            }

            override fun onBillingServiceDisconnected() {
                Log.d(TAG, "onBillingServiceDisconnected()")
            }

        })

    }
    /**
     * Finishes first, then starts the same intent that launched this screen, so onCreate rebuilds
     * the menu, tabs and ads from the updated SettingUtils state.
     */
    fun restartActivity() {
        val intent = intent
        finish()
        startActivity(intent)
    }

    /**
     * A purchase needs both a connected client and a loaded product; its outcome arrives later in
     * onPurchasesUpdated, not here.
     */
    override fun removeCompletely() {
        if (billingClient.isReady && removeSku != null) {
            val flow = BillingFlowParams.newBuilder().setSkuDetails(removeSku!!).build()
            billingClient.launchBillingFlow(this, flow)
        }
        else {
            Toast.makeText(this, R.string.billing_client_error, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The ad-free window starts when the ad is closed, not when the reward is earned. Closing
     * stores now plus Constants.TIME_REMOVE_ADS; for a one-hour value, an ad closed at t ms stores
     * t + 3,600,000. A rewarded ad shows only once, and the restart runs initViews again, which
     * loads a new one.
     */
    override fun removeTemporary() {
        if (rewardedAd.isLoaded) {
            val adCallback: RewardedAdCallback = object : RewardedAdCallback() {
                override fun onRewardedAdOpened() {

                }

                override fun onRewardedAdClosed() {
                    SettingUtils.setRemoveAdsTime(System.currentTimeMillis() + Constants.TIME_REMOVE_ADS)
                    restartActivity()
                }

                override fun onUserEarnedReward(rewardItem: RewardItem) {
                }

                override fun onRewardedAdFailedToShow(errorCode: Int) {
                    // Ad failed to display
                }
            }
            rewardedAd.show(this, adCallback)
        } else {
            Toast.makeText(this, R.string.ad_is_not_loaded, Toast.LENGTH_SHORT).show()
            Log.d("TAG", "The rewarded ad wasn't loaded yet.")
        }
    }

    override fun onCancelled() {

    }

    /**
     * OK with a list sends each purchase on to acknowledgement. ITEM_ALREADY_OWNED means the
     * account already holds the product, so ads are removed at once without acknowledging.
     * Cancellation and every other code leave the state as it was.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: MutableList<Purchase>?) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (purchase in purchases) {
                handlePurchase(purchase)
            }
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED) {
            // Handle an error caused by a user cancelling the purchase flow.
        } else if (billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED) {
            // The item is already owned, so ads are removed.
            SettingUtils.removeAds()
            restartActivity()
        }
    }

    fun handlePurchase(purchase: Purchase) {
        // Only fully purchased items go on; pending ones wait for a later update. A purchase that
        // is already acknowledged changes nothing here.
        if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED) {
            // Acknowledge the purchase if it hasn't already been acknowledged.
            if (!purchase.isAcknowledged) {
                val acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken)
                        .build()
                billingClient.acknowledgePurchase(acknowledgePurchaseParams, this)
            }
        }
    }

    /**
     * A successful acknowledgement is where a fresh purchase removes ads; a failed one leaves the
     * ad state unchanged.
     */
    override fun onAcknowledgePurchaseResponse(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            // Bạn đã trả giá mặt hàng thành công,
            SettingUtils.removeAds()
            restartActivity()
        }
    }

    fun checkVersion() {
        // addOnCompleteListener(this) ties the listener to the activity, so a result arriving
        // after the activity stops is dropped.
        remoteConfig.fetchAndActivate()
            .addOnCompleteListener(this) { task ->
                if (task.isSuccessful) {
                    Log.d(TAG, "Config params updated: ${task.result}")
                    val versionCode = packageManager.getPackageInfo(packageName, 0).versionCode
                    // Compares the installed version code with the remote one. For example,
                    // installed 12 against remote 15 shows the dialog, while 15 against 15 does
                    // not. A key missing from both the fetched values and the defaults reads as 0,
                    // so it never triggers.
                    if (versionCode < remoteConfig.getLong("update_version_number")) {
                        val urlAppStore = remoteConfig.getString("update_store_url")
                        onUpdateNeeded(urlAppStore)
                    }

                } else {
                    Log.d(TAG, "Fetch failed ")
                }
            }
    }

    /**
     * The positive button opens the given URL and the negative one only dismisses. Because every
     * check that finds a newer version calls this, the dialog returns on the next creation.
     */
    fun onUpdateNeeded(updateUrl: String) {
        val dialog = AlertDialog.Builder(this)
            .setTitle(R.string.title_dialog_update)
            .setMessage(R.string.message_dialog_update)
            .setPositiveButton(R.string.update) { dialog, which -> redirectStore(updateUrl) }
            .setNegativeButton(R.string.no_thanks) { dialog, which -> dialog.dismiss() }
            .create()
        dialog.show()
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK opens the store or browser in its own task, separate from this
     * screen's back stack.
     */
    fun redirectStore(updateUrl: String) {
        val intent = Intent(Intent.ACTION_VIEW)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.data = Uri.parse(updateUrl)
        startActivity(intent)
    }

    /**
     * Stores the chosen directory's absolute path as the download folder, which the folder menu
     * item reads to open the picker next time.
     */
    override fun onDirectorySelected(dir: File?) {
        SettingUtils.folder = dir?.absolutePath.toString()
    }
}
