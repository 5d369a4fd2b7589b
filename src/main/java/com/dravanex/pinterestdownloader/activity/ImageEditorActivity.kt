/*
 * Shows one saved download full-screen: onCreate takes the History passed in the intent under
 * "history", puts its title in the toolbar and has Glide load its path into the image view. When
 * that extra is absent it shows an error toast and finishes instead. A banner ad is then requested
 * unless SettingUtils reports ads removed, in which case the banner is hidden. The toolbar's up
 * button closes the screen.
 */
package com.dravanex.pinterestdownloader.activity

import android.os.Bundle
import android.util.Log
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.bumptech.glide.Glide
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.util.SettingUtils

class ImageEditorActivity : AppCompatActivity() {
  lateinit var photo: ImageView
  lateinit var adView: AdView
  lateinit var toolbar: Toolbar
  /**
   * Assigned only when the intent carries the "history" extra, so reading it on the error path
   * would throw.
   */
  lateinit var history: History

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.activity_image_editor)
    photo = findViewById(R.id.photo)
    toolbar = findViewById(R.id.toolbar)
    adView = findViewById(R.id.adView)

    setSupportActionBar(toolbar)
    supportActionBar!!.setDisplayHomeAsUpEnabled(true)
    if (intent.getSerializableExtra("history") != null) {
      history = intent.getSerializableExtra("history") as History
      supportActionBar!!.title = history.title
      Glide.with(this)
          .load(history.path)
          .into(photo)
    } else {
      Toast.makeText(this, R.string.error_open_image, Toast.LENGTH_SHORT).show()
      finish()
    }

    if (!SettingUtils.isRemoveAds()) {
      val adRequest = AdRequest.Builder().build()
      adView.loadAd(adRequest)
      // The listener only logs each ad lifecycle event and changes no views.
      adView.adListener = object : AdListener() {
        override fun onAdLoaded() {
          Log.d("HistoryFragment", "onAdLoaded")
        }

        override fun onAdFailedToLoad(errorCode: Int) {
          Log.d("HistoryFragment", "onAdFailedToLoad : $errorCode")
        }

        override fun onAdOpened() {
          Log.d("HistoryFragment", "onAdOpened")
        }

        override fun onAdClicked() {
          Log.d("HistoryFragment", "onAdClicked")
        }

        override fun onAdLeftApplication() {
          Log.d("HistoryFragment", "onAdLeftApplication")
        }

        override fun onAdClosed() {
          Log.d("HistoryFragment", "onAdClosed")
        }
      }
    } else {
      adView.visibility = View.GONE
    }
  }

  override fun onOptionsItemSelected(item: MenuItem): Boolean {
    // The toolbar's up arrow arrives as android.R.id.home and simply closes this screen rather
    // than navigating to a parent.
    if (item.itemId == android.R.id.home) {
      finish()
      return true
    }
    return super.onOptionsItemSelected(item)
  }

  companion object {
    const val TAG = "ImageEditorActivity"
  }
}
