/*
 * Shows a saved History entry in a plain dialog: a thumbnail, then title, description, pin link
 * and tracked link, each with a bold label. A banner ad is shown unless ads are turned off in
 * SettingUtils. onCreate prepares the window and initializes the Mobile Ads SDK before initViews
 * binds the views, loads the thumbnail with Glide and fills in the text fields.
 */
package com.dravanex.pinterestdownloader.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.text.Html
import android.text.Spanned
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StringRes

import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.MobileAds
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.util.SettingUtils

import android.util.Log

class InfoDialog(context: Context, val history: History) : Dialog(context) {
    lateinit var adView: AdView
    lateinit var closeImageView: ImageView
    lateinit var thumbnail: ImageView
    lateinit var titleTextView: TextView
    lateinit var descriptionTextView: TextView
    lateinit var pinterestLinkTv: TextView
    lateinit var trackedLinkTv: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must run before setContentView; Android throws if a window feature is requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_info)
        // The transparent window background lets only the layout's own background show, without
        // the default dialog frame.
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        // Initialized on every creation, before initViews makes the ad request.
        MobileAds.initialize(context)
        initViews()
    }

    fun initViews() {
        adView = findViewById(R.id.adView)
        closeImageView = findViewById(R.id.close)
        thumbnail = findViewById(R.id.thumbnail)
        titleTextView = findViewById(R.id.title)
        descriptionTextView = findViewById(R.id.description)
        pinterestLinkTv = findViewById(R.id.pinterest_link)
        trackedLinkTv = findViewById(R.id.tracked_link)
        closeImageView.setOnClickListener { dismiss() }
        // When ads are removed, no request is made and the banner is set to GONE so it takes no
        // layout space.
        if (!SettingUtils.isRemoveAds()) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // The listener only logs ad lifecycle events; it changes nothing in the dialog.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    // Code to be executed when an ad finishes loading.
                    Log.d(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    // Code to be executed when an ad request fails.
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    // Code to be executed when an ad opens an overlay that
                    // covers the screen.
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    // Code to be executed when the user clicks on an ad.
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    // Code to be executed when the user has left the app.
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    // Code to be executed when the user is about to return
                    // to the app after tapping on an ad.
                    Log.d(TAG, "onAdClosed")
                }
            }
        } else {
            adView.visibility = View.GONE
        }
        // The Glide request is tied to the dialog's context and loads whatever history.path points
        // at into the thumbnail view.
        val requestManager: RequestManager = Glide.with(context)
        requestManager.load(history.path)
            .into(thumbnail)
        // Each field combines its label resource with the History value through getHtml, so all
        // four rows share the same "label : value" format.
        titleTextView.text = getHtml(R.string.title, history.title)
        descriptionTextView.text = getHtml(R.string.description, history.description)
        pinterestLinkTv.text = getHtml(R.string.link, history.link_pin)
        trackedLinkTv.text = getHtml(R.string.tracked_link, history.link_post)
    }

    companion object {
        const val TAG = "InfoDialog"
    }

    /**
     * Builds "<b>label</b> : data" and parses it as HTML; for example, a label "Title" and data
     * "Cat" produce a bold "Title" followed by " : Cat".
     */
    fun getHtml(@StringRes stringId: Int, data: String): Spanned {
        return Html.fromHtml("<b>" + context.getString(stringId) + "</b>" + " : " + data)
    }
}
