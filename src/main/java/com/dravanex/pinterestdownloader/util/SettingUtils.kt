/*
 * Stores app settings in the private "setting" SharedPreferences: first-run, first-home and
 * first-download flags, a timed ad-free deadline, a permanent ad-free flag, and the download
 * folder. init must be called before any other member, because preferences and editor are lateinit
 * and throw until assigned. Every setter writes through the one shared editor and commits
 * synchronously. Each first-time flag reads true until its setter stores false.
 */
package com.dravanex.pinterestdownloader.util

import android.content.Context
import android.content.SharedPreferences
import android.util.Log

object SettingUtils {

    const val TAG = "SettingUtils"
    const val FIRST_RUN = "first"
    const val FIRST_HOME = "home"
    const val FIRST_DOWNLOAD = "download"
    const val REMOVE_ADS_TIME = "time"
    const val REMOVE_ADS = "remove_ads"

    lateinit var preferences: SharedPreferences
    lateinit var editor: SharedPreferences.Editor
    const val FOLDER = "folder"

    fun init(context: Context) {
        preferences = context.getSharedPreferences("setting", Context.MODE_PRIVATE)
        editor = preferences.edit()
    }

    //first time run
    fun firstRun(): Boolean {
        return preferences.getBoolean(FIRST_RUN, true)
    }

    // set first run
    fun setFirstRun() {
        editor.putBoolean(FIRST_RUN, false)
        // Marking the first run also stores the default folder, so the folder getter returns a
        // path from then on.
        editor.putString(FOLDER, StringUtils.defaultFolder())
        editor.commit()
    }

    //first home run
    fun firstHome(): Boolean {
        return preferences.getBoolean(FIRST_HOME, true)
    }

    // set first home run
    fun setFirstHome() {
        editor.putBoolean(FIRST_HOME, false)
        editor.commit()
    }

    //first DOWNLOAD run
    fun firstDownload(): Boolean {
        return preferences.getBoolean(FIRST_DOWNLOAD, true)
    }

    // set first DOWNLOAD run
    fun setFirstDownload() {
        editor.putBoolean(FIRST_DOWNLOAD, false)
        editor.commit()
    }

    // set remove ads time
    fun setRemoveAdsTime(time: Long) {
        // isRemoveAds compares this value with System.currentTimeMillis(), so it is an absolute
        // deadline in epoch milliseconds. The default of 0 is always in the past.
        editor.putLong(REMOVE_ADS_TIME, time)
        editor.commit()
    }

    // get remove ads time
    fun getRemoveAdsTime(): Long {
       return preferences.getLong(REMOVE_ADS_TIME,0)
    }

    // set remove ads
    fun removeAds() {
        editor.putBoolean(REMOVE_ADS, true)
        editor.commit()
    }

    // check remove ads completely
    fun isRemoveAdsCompletely(): Boolean {
        return preferences.getBoolean(REMOVE_ADS,false)
    }

    fun isRemoveAds(): Boolean {
        // Check remove ads time
        if(System.currentTimeMillis() < preferences.getLong(REMOVE_ADS_TIME,0)) {
            Log.d(TAG, "Remove ads in 10 minutes")
            return true
        }

        if(preferences.getBoolean(REMOVE_ADS,false)) {
            Log.d(TAG, "Remove ads completely")
            return true
        }

        return false
    }

    var folder: String
        get() {
            // Returns an empty string when no folder has been stored.
            return preferences.getString(FOLDER,"").toString()
        }
        set(path) {
            editor.putString(FOLDER,path)
            editor.commit()
        }

}
