/*
 * Lets the user give a pin link by pasting it, typing it or sharing it into the app, fetches the
 * pin's data with CrawlPinterestTask, parses the returned JSON into a list of downloadable
 * resolutions and shows a resolution dialog and then a download dialog. The fragment passes itself
 * as the listener for the crawl task and the download dialog and as the resolution listener of the
 * resolution dialog, so their results come back through the overridden callbacks. parseJson fills
 * two shared fields: resolutions, which is used up and set back to null when the resolution dialog
 * opens, and history, which downloadFinish completes with the saved path and stores through the
 * activity-scoped HistoryViewModel. The dialog opens at once only while the fragment is active.
 * Otherwise it waits for onResume. Unless ads are removed, a native ad fills ad_frame and an
 * interstitial is preloaded and shown after each finished download.
 */
package com.dravanex.pinterestdownloader.fragment

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RatingBar
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProviders
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.VideoController
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.formats.NativeAdOptions
import com.google.android.gms.ads.formats.UnifiedNativeAd
import com.google.android.gms.ads.formats.UnifiedNativeAdView
import com.google.android.material.textfield.TextInputEditText
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.dialog.ChooseResolutionDialog
import com.dravanex.pinterestdownloader.dialog.DownloadDialog
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.task.CrawlPinterestTask
import com.dravanex.pinterestdownloader.util.ClipUtil
import com.dravanex.pinterestdownloader.util.SettingUtils
import com.dravanex.pinterestdownloader.util.StringUtils
import com.dravanex.pinterestdownloader.viewmodel.HistoryViewModel
import org.json.JSONObject

/**
 * Implements three listener roles: CrawImp for the crawl task, ResolutionImp for the resolution
 * dialog and DownloadImpl for the download dialog.
 */
class DownloadFragment : Fragment(), View.OnClickListener, CrawlPinterestTask.CrawImp,
    ChooseResolutionDialog.ResolutionImp, DownloadDialog.DownloadImpl {
    /**
     * Obtained from the activity, so the same HistoryViewModel instance is shared with anything
     * else that asks the same activity for it.
     */
    lateinit var historyViewModel: HistoryViewModel
    /**
     * Shown while a crawl runs. onCreateView makes it non-cancelable, so the user cannot dismiss
     * it by hand before the crawl reports back.
     */
    var progressDialog: ProgressDialog? = null
    /**
     * Captured in onCreate. errorCrawl prefers these two references and falls back to activity and
     * context when they are null.
     */
    var mActivity: Activity? = null
    var mContext: Context? = null
    /**
     * Working copy of the current link. It is overwritten by paste, download and shared text, and
     * reset to "" after the shared-text path.
     */
    var pin_link = ""
    /**
     * Non-null means a successful parse whose resolution dialog has not been shown yet. Both
     * onResume and openDialogDownload show the dialog and then set this back to null.
     */
    var resolutions: ArrayList<PinterestObject>? = null
    var resolutionDialog: ChooseResolutionDialog? = null
    var downloadDialog: DownloadDialog? = null
    /**
     * Built by the most recent successful parseJson. Only that one record is kept, and
     * downloadFinish adds the file path to it before inserting it.
     */
    lateinit var history: History
    var mInterstitialAd: InterstitialAd? = null
    /**
     * True from onStart until onStop or onSaveInstanceState. It gates opening dialogs, because
     * DialogFragment.show commits a fragment transaction, which the FragmentManager rejects after
     * state has been saved.
     */
    var active: Boolean = false

    // Native ad

    var currentNativeAd: UnifiedNativeAd? = null
    /**
     * Container for the native ad. Its children are replaced each time a new ad loads.
     */
    lateinit var ad_frame: FrameLayout

    lateinit var urlEditText: TextInputEditText
    lateinit var pasteButton: Button
    lateinit var downloadButton: Button

    companion object{
        /**
         * The dialog tags are passed to findFragmentByTag, so an already attached dialog is reused
         * rather than a second one being stacked on top.
         */
        const val TAG_DOWNLOAD_DIALOG = "download_dialog"           //tag download dialog
        const val TAG_RESOLUTION_DIALOG = "choose_download_dialog"  //tag resolution dialog
        const val TAG = "DownloadFragment"

        fun newInstance(): DownloadFragment {
            return DownloadFragment()
        }
    }

    override fun onStart() {
        super.onStart()
        active = true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mActivity = activity
        mContext = context
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // activity!! throws if the fragment is not attached to an activity at this point.
        historyViewModel = ViewModelProviders.of(activity!!).get(HistoryViewModel::class.java)
        progressDialog = ProgressDialog(context)
        progressDialog!!.setCancelable(false)
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_download, container, false)
        // initViews may start a crawl right away for shared text, so progressDialog has to exist
        // before this call.
        initViews(view)
        return view
    }

    /**
     * Shows a resolution dialog whose parse finished while the fragment was inactive. For example,
     * if the user leaves the app during a crawl, successCrawl parses with active false,
     * resolutions stays set, and the dialog appears here on return.
     */
    override fun onResume() {
        super.onResume()
        if (resolutions != null) {
            Log.d(TAG, "Activity resume to download")
            //Open dialog
            resolutionDialog = parentFragmentManager.findFragmentByTag(TAG_RESOLUTION_DIALOG) as ChooseResolutionDialog?
            if (resolutionDialog == null) {
                // A new dialog is only built from resolutions when none is attached. A dialog
                // found by tag keeps the list it was created with.
                resolutionDialog = ChooseResolutionDialog.newInstance(resolutions!!)
            }
            // The listener is set on both found and new dialogs, so choices come back to this
            // fragment instance.
            resolutionDialog!!.setResolutionImp(this)
            resolutionDialog!!.show(parentFragmentManager, TAG_RESOLUTION_DIALOG)
            // Cleared so that later resumes do not open the dialog again.
            resolutions = null
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Can run before onStop, so dialogs stop opening as soon as state is saved.
        active = false
    }

    override fun onStop() {
        super.onStop()
        Log.d(TAG, "onStop()")
        active = false
    }

    override fun onDestroy() {
        // Releases the native ad that is currently held. Each new ad replaces and destroys the
        // previous one in populateUnifiedNativeAdView.
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
        super.onDestroy()

        if (progressDialog != null) {
            // Cancels a progress dialog that is still showing when the fragment goes away.
            if (progressDialog!!.isShowing) progressDialog!!.cancel()
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    /**
     * Binds the input views and click handlers, then handles a link passed as EXTRA_TEXT in the
     * activity's intent.
     */
    fun initViews(v: View) {
        ad_frame = v.findViewById(R.id.ad_frame)
        urlEditText = v.findViewById(R.id.url)
        pasteButton = v.findViewById(R.id.paste)
        downloadButton = v.findViewById(R.id.download)
        pasteButton.setOnClickListener(this)
        downloadButton.setOnClickListener(this)

        if (activity!!.intent != null) {
            if (activity!!.intent.getStringExtra(Intent.EXTRA_TEXT) != null) {
                pin_link = activity!!.intent.getStringExtra(Intent.EXTRA_TEXT)!!
                if (pin_link.isNotEmpty()) {
                    // StringUtils.isPinterestLink returns a String, and only its emptiness is
                    // tested: an empty result counts as an invalid link and shows error_link.
                    pin_link = StringUtils.isPinterestLink(pin_link)
                    // Blanks the extra in the same intent. When the view is created again, the
                    // isNotEmpty check above then skips it, so the same shared link is not crawled
                    // twice.
                    activity!!.intent.putExtra(Intent.EXTRA_TEXT, "")
                    if (pin_link.isNotEmpty()) {
                        CrawlPinterestTask(context!!, this).execute(pin_link)
                    } else {
                        Toast.makeText(context!!, R.string.error_link, Toast.LENGTH_SHORT).show()
                    }
                    pin_link = ""
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // All ad work is skipped when SettingUtils reports that ads are removed. mInterstitialAd
        // then stays null and downloadFinish shows no ad.
        if (!SettingUtils.isRemoveAds()) {
            // Create the interstitial ad.
            mInterstitialAd = InterstitialAd(context!!)
            mInterstitialAd!!.adUnitId = this.getString(R.string.interstitial_id)
            mInterstitialAd!!.loadAd(AdRequest.Builder().build())
            // Loads the next interstitial as soon as one is closed, so an ad can be ready for the
            // following download.
            mInterstitialAd!!.adListener = object : AdListener() {
                override fun onAdClosed() {
                    mInterstitialAd!!.loadAd(AdRequest.Builder().build())
                }
            }

            //Load Google Native Ad
            refreshAd()
        }
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.paste -> {
                // Paste only copies clipboard text into the field and does not validate it or
                // start a crawl. An empty clip shows not_found_link.
                pin_link = ClipUtil.getClip(context!!)
                if (pin_link.isEmpty()) {
                    Toast.makeText(context!!, R.string.not_found_link, Toast.LENGTH_SHORT).show()
                } else {
                    urlEditText.setText(pin_link)
                    Toast.makeText(context, R.string.paste_link, Toast.LENGTH_SHORT).show()
                }
            }
            R.id.download -> {
                // An empty field is reported before any link validation. Otherwise the field text
                // goes through the same isPinterestLink check as shared text.
                if (urlEditText.text.toString().isEmpty()) {
                    Toast.makeText(context!!, R.string.please_enter_link, Toast.LENGTH_SHORT).show()
                } else {
                    pin_link = urlEditText.text.toString()
                    pin_link = StringUtils.isPinterestLink(pin_link)
                    if (pin_link.isNotEmpty()) {
                        CrawlPinterestTask(context!!, this).execute(pin_link)
                    } else {
                        Toast.makeText(context!!, R.string.error_link, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }

    //    CrawlPinterestTask.CrawImp
    override fun startCrawl() {
        // Recreates the dialog if it is null. A dialog that is already showing is hidden before
        // its message is replaced and it is shown again.
        if (progressDialog == null) {
            progressDialog = ProgressDialog(context)
        }
        if (progressDialog!!.isShowing) {
            progressDialog!!.hide()
        }
        progressDialog!!.setMessage(this.getString(R.string.processing_link))
        progressDialog!!.show()
    }

    /**
     * Dismisses the progress dialog, then maps the error code to a toast through the mapping
     * described below.
     */
    override fun errorCrawl(error: Int) {
        Log.d(TAG, "Error crawl: $error")
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        try {
            // If both activity references are null, the !! below throws, the catch logs it, and no
            // toast appears.
            val currentActivity = if (mActivity != null) mActivity else activity
            val contextToast = if (mContext != null) mContext else context
            // ERROR_INTERNET and ERROR_PROCESS_LINK both report a connection problem,
            // ERROR_NOT_PINTEREST and ERROR_PROCESS_JSOUP a bad link. Any other code gets the
            // generic processing error.
            if (error == CrawlPinterestTask.ERROR_INTERNET) {
                // Each toast goes through runOnUiThread, so it is posted to the main thread even
                // when this callback runs on another thread.
                currentActivity!!.runOnUiThread { Toast.makeText(contextToast, R.string.error_internet, Toast.LENGTH_SHORT).show() }
            } else {
                if (error == CrawlPinterestTask.ERROR_PROCESS_LINK) {
                    currentActivity!!.runOnUiThread { Toast.makeText(contextToast, R.string.error_internet, Toast.LENGTH_SHORT).show() }
                } else {
                    if (error == CrawlPinterestTask.ERROR_NOT_PINTEREST || error == CrawlPinterestTask.ERROR_PROCESS_JSOUP) {
                        currentActivity!!.runOnUiThread { Toast.makeText(contextToast, R.string.error_link, Toast.LENGTH_SHORT).show() }
                    } else {
                        currentActivity!!.runOnUiThread { Toast.makeText(contextToast, R.string.processing_link_error, Toast.LENGTH_SHORT).show() }
                    }
                }
            }
        } catch (e: Exception) {
            Log.d(TAG, "errorCrawl() : $e")
        }

    }

    /**
     * Dismisses progress first, then hands the pin and the raw JSON result to openDialogDownload.
     */
    override fun successCrawl(pin: String, result: String) {
        if (progressDialog != null) {
            if (progressDialog!!.isShowing) {
                progressDialog!!.dismiss()
            }
        }
        openDialogDownload(pin, result)
    }

    //    DownloadDialog.DownloadImpl
    override fun download(pinterestObject: PinterestObject) {
        // Reuses an attached download dialog. setDownloadImpl is only called on a newly created
        // one, so a reused dialog keeps the listener it already had.
        downloadDialog = parentFragmentManager.findFragmentByTag(TAG_DOWNLOAD_DIALOG) as DownloadDialog?
        if (downloadDialog == null) {
            downloadDialog = DownloadDialog.newInstance()
            downloadDialog!!.setDownloadImpl(this)
        }
        // Set every time, so a reused dialog receives the newly chosen object.
        downloadDialog!!.setPinObject(pinterestObject)
        downloadDialog!!.show(parentFragmentManager, TAG_DOWNLOAD_DIALOG)
    }

    override fun downloadError() {
        downloadDialog = parentFragmentManager.findFragmentByTag(TAG_DOWNLOAD_DIALOG) as DownloadDialog?
        if (downloadDialog != null) {
            // dismissAllowingStateLoss also works after state has been saved, where a plain
            // dismiss would be rejected.
            downloadDialog!!.dismissAllowingStateLoss()
        }
        activity!!.runOnUiThread { Toast.makeText(context!!, R.string.download_fail, Toast.LENGTH_SHORT).show() }
    }

    override fun downloadFinish(path: String) {
        val showImp = parentFragmentManager.findFragmentByTag(TAG_DOWNLOAD_DIALOG)
        if (showImp != null) {
            val fragment = showImp as DownloadDialog
            // The dialog's progress is refreshed before it is dismissed.
            fragment.refreshProgress()
            fragment.dismissAllowingStateLoss()
        }

        if (history != null) {
            // The path goes onto the record from the latest parse. If two links were parsed before
            // this download, the second one is recorded.
            history.path = path
            if (historyViewModel == null) {
                historyViewModel = ViewModelProviders.of(activity!!).get(HistoryViewModel::class.java)
            }
            historyViewModel.insert(history)
        }
        // The success toast comes before the ad, so it still appears when no interstitial is
        // loaded.
        activity!!.runOnUiThread { Toast.makeText(context!!, R.string.download_successful, Toast.LENGTH_SHORT).show() }

        // Show the ad.
        if (mInterstitialAd != null) {
            // An ad that has not finished loading is skipped rather than waited for. The return
            // only skips the log line below.
            if (mInterstitialAd!!.isLoaded) {
                mInterstitialAd!!.show()
                return
            }
        }
        Log.d(TAG, "InterstitialAd is not load")
    }

    /**
     * A successful parse shows the dialog now if the fragment is active, and otherwise leaves
     * resolutions for onResume. A failed parse shows error_link using context, or activity if
     * context is null, and shows nothing when both are null.
     */
    fun openDialogDownload(pin: String, result: String) {
        if (parseJson(pin, result)) {
            if (active) {
                //Open dialog
                Log.d(TAG, "Open dialog download, active $active")
                resolutionDialog = parentFragmentManager.findFragmentByTag(TAG_RESOLUTION_DIALOG) as ChooseResolutionDialog?
                if (resolutionDialog == null) {
                    resolutionDialog = ChooseResolutionDialog.newInstance(resolutions!!)
                }
                resolutionDialog!!.setResolutionImp(this)
                resolutionDialog!!.show(parentFragmentManager, TAG_RESOLUTION_DIALOG)
                resolutions = null
            }
        } else {
            if (context != null) {
                Toast.makeText(context!!, R.string.error_link, Toast.LENGTH_SHORT).show()
            } else {
                if (activity != null) {
                    Toast.makeText(activity, R.string.error_link, Toast.LENGTH_SHORT).show()
                }
            }
        }
    }

    /**
     * Reads resourceResponses[0].response.data. A missing title, description or link key, or a
     * missing key on that path, throws to the outer catch, so the method returns false. Fields
     * found in data fill history and resolutions.
     */
    fun parseJson(pinLink: String, result: String): Boolean {
        try {
            val now = System.currentTimeMillis()
            val jsonObject = JSONObject(result)
            val resourceResponse = jsonObject.getJSONArray("resourceResponses")[0] as JSONObject
            val objectResponse = resourceResponse.getJSONObject("response")
            val objectData = objectResponse.getJSONObject("data")
            var title = objectData.getString("title")
            var des = objectData.getString("description")
            //get title
            try{
                // Title fallback chain: title, then grid_title, then rich_metadata.title. The text
                // "null" counts as empty. If any lookup throws, no_title is used instead.
                if (title.isEmpty() || title == "null"){
                    title = objectData.getString("grid_title")

                    if (title.isEmpty() || title == "null"){
                        title = objectData.getJSONObject("rich_metadata").getString("title")
                    }
                }
            }catch (e: Exception){
                Log.d(TAG, "Error title : $e")
                title = context!!.getString(R.string.no_title)
            }
            //get description
            try{
                // Description uses the same kind of chain, but a single character also counts as
                // empty. For example, a one-character description such as "." moves on to
                // closeup_description, then rich_metadata.description, then no_description.
                if (des.isEmpty() || des.length == 1 || des == "null"){
                    des = objectData.getString("closeup_description")

                    if (des.isEmpty() || des.length == 1 || des == "null"){
                        des = objectData.getJSONObject("rich_metadata").getString("description")

                        if (des.isEmpty() || des.length == 1 || des == "null"){
                            des = getString(R.string.no_description)
                        }
                    }
                }
            }catch (e: Exception){
                Log.d(TAG, "Error description : $e")
                des = context!!.getString(R.string.no_description)
            }


            val linkVideo = objectData.getString("link")
            // The record starts with type 0 and an empty path. The type is set below and the path
            // in downloadFinish.
            history = History(title, linkVideo, des, 0, pinLink, now, "")
            try {
                history.link_post = objectData.getString("tracked_link")
                // A tracked_link that reads "null" or is missing is replaced by the not_found
                // string.
                if (history.link_post == "null") {
                    history.link_post = context!!.getString(R.string.not_found)
                }
            } catch (e: Exception) {
                Log.d(TAG, "Error tracked_link : $e")
                history.link_post = context!!.getString(R.string.not_found)
            }
            // With org.json, get throws for a missing key, and JSONObject.NULL.equals(null) is
            // true, so a JSON null counts as absent. Videos are checked first, so a pin carrying
            // both videos and images is handled as a video.
            if (!objectData.get("videos").equals(null)) {
                //Get VideoObject
                history.type = PinterestObject.VIDEO
                val videos = objectData.getJSONObject("videos").getJSONObject("video_list")
                val keys = videos.keys()
                resolutions = ArrayList()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val video = videos[key]
                    if (video is JSONObject) {
                        val url = video.getString("url")
                        // Takes the text after the last dot as the type. For example,
                        // ".../clip.mp4" gives "mp4" and the entry is kept, while ".../hls.m3u8"
                        // is skipped. With no dot, lastIndexOf gives -1 and the whole URL is
                        // compared.
                        val type = url.substring(url.lastIndexOf(".") + 1)
                        if (type != "m3u8") {
                            val po = PinterestObject(
                                history.title,
                                key,
                                video.getInt("width"),
                                video.getInt("height"),
                                video.getString("url"),
                                PinterestObject.VIDEO
                            )
                            // Each entry is labeled by its video_list key, and its type VIDEO matches
                            // history.type.
                            resolutions!!.add(po)
                        }
                    }
                }

            } else if (!objectData.get("images").equals(null)) {
                //Get ImageObject
                history.type = PinterestObject.IMAGE
                // Image entries are labeled as width x height. For example, width 736 and height
                // 1104 give "736x1104". Entries in images that are not objects are skipped.
                resolutions = ArrayList()
                val images = objectData.getJSONObject("images")
                val keys = images.keys()
                while (keys.hasNext()) {
                    val key = keys.next()
                    val image = images[key]
                    if (image is JSONObject) {
                        resolutions!!.add(
                            PinterestObject(
                                history.title,
                                image.getInt("width").toString() + "x" + image.getInt("height"),
                                image.getInt("width"),
                                image.getInt("height"),
                                image.getString("url"),
                                PinterestObject.IMAGE
                            )
                        )
                    }
                }
            }

            // Returns true even when no entry was added, so the dialog can open with an empty
            // list.
            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error parse : $e")
        }

        return false
    }

    /**
     * Requests one native ad with muted video. On load, it is shown only if the fragment still has
     * a context: ad_unified is inflated, filled, and replaces whatever ad_frame held. A failure is
     * only logged and is not retried.
     */
    private fun refreshAd() {
        val builder = AdLoader.Builder(context!!, this.getString(R.string.native_id))
        builder.forUnifiedNativeAd { unifiedNativeAd ->
            Log.d(TAG, "forUnifiedNativeAd")
            if (context != null) {
                val inflater = context!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                val adView = inflater.inflate(R.layout.ad_unified, null) as UnifiedNativeAdView
                populateUnifiedNativeAdView(unifiedNativeAd, adView)
                ad_frame.removeAllViews()
                ad_frame.addView(adView)

            }
        }

        val videoOptions = VideoOptions.Builder().setStartMuted(true).build()
        val adOptions = NativeAdOptions.Builder().setVideoOptions(videoOptions).build()
        builder.withNativeAdOptions(adOptions)
        val adLoader = builder.withAdListener(object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d(TAG, "onAdFailedToLoad(), errorCode = $errorCode")
            }
        }).build()
        adLoader.loadAd(AdRequest.Builder().build())
    }

    fun populateUnifiedNativeAdView(nativeAd: UnifiedNativeAd, adView: UnifiedNativeAdView) {
        // Release the previously shown ad before keeping the new one.
        if (currentNativeAd != null) {
            currentNativeAd!!.destroy()
        }
        this.currentNativeAd = nativeAd

        // Registers each asset view with the ad view before the assets are filled in below.
        adView.mediaView = adView.findViewById(R.id.ad_media)
        adView.headlineView = adView.findViewById(R.id.ad_headline)
        adView.bodyView = adView.findViewById(R.id.ad_body)
        adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
        adView.iconView = adView.findViewById(R.id.ad_app_icon)
        adView.priceView = adView.findViewById(R.id.ad_price)
        adView.starRatingView = adView.findViewById(R.id.ad_stars)
        adView.storeView = adView.findViewById(R.id.ad_store)
        adView.advertiserView = adView.findViewById(R.id.ad_advertiser)


        (adView.headlineView as TextView).text = nativeAd.headline
        adView.mediaView!!.setMediaContent(nativeAd.mediaContent)
        // These assets may be missing, so check before trying to display them.
        if (nativeAd.body == null) {
            adView.bodyView!!.visibility = View.INVISIBLE
        } else {
            adView.bodyView!!.visibility = View.VISIBLE
            (adView.bodyView as TextView).text = nativeAd.body
        }

        if (nativeAd.callToAction == null) {
            adView.callToActionView!!.visibility = View.INVISIBLE
        } else {
            adView.callToActionView!!.visibility = View.VISIBLE
            (adView.callToActionView as Button).text = nativeAd.callToAction
        }

        if (nativeAd.icon == null) {
            // A missing icon uses GONE, so it takes no space, while the other missing assets use
            // INVISIBLE and keep their place in the layout.
            adView.iconView!!.visibility = View.GONE
        } else {
            (adView.iconView as ImageView).setImageDrawable(nativeAd.icon.drawable)
            adView.iconView!!.visibility = View.VISIBLE
        }

        if (nativeAd.price == null) {
            adView.priceView!!.visibility = View.INVISIBLE
        } else {
            adView.priceView!!.visibility = View.VISIBLE
            (adView.priceView as TextView).text = nativeAd.price
        }

        if (nativeAd.store == null) {
            adView.storeView!!.visibility = View.INVISIBLE
        } else {
            adView.storeView!!.visibility = View.VISIBLE
            (adView.storeView as TextView).text = nativeAd.store
        }

        if (nativeAd.starRating == null) {
            adView.starRatingView!!.visibility = View.INVISIBLE
        } else {
            (adView.starRatingView as RatingBar).rating = nativeAd.starRating!!.toFloat()
            adView.starRatingView!!.visibility = View.VISIBLE
        }

        if (nativeAd.advertiser == null) {
            adView.advertiserView!!.visibility = View.INVISIBLE
        } else {
            (adView.advertiserView as TextView).text = nativeAd.advertiser
            adView.advertiserView!!.visibility = View.VISIBLE
        }

        // This method tells the Google Mobile Ads SDK that you have finished populating your
        // native ad view with this native ad.
        adView.setNativeAd(nativeAd)

        // Get the video controller for the ad.
        val vc = nativeAd.videoController

        // Callbacks are attached only for ads with video content, and they only log when the video
        // ends.
        if (vc.hasVideoContent()) {
            vc.videoLifecycleCallbacks = object : VideoController.VideoLifecycleCallbacks() {
                override fun onVideoEnd() {
                    super.onVideoEnd()
                    Log.d(TAG, "onVideoEnd()")
                }
            }
        }
    }
}
