/*
 * Initialises SettingUtils with the application before any activity is created, so every screen
 * can read settings from its first line.
 */
package com.dravanex.pinterestdownloader

import android.app.Application
import com.dravanex.pinterestdownloader.util.SettingUtils

class PinApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Settings are read at once by SplashActivity and by a link shared into HomeActivity.
        SettingUtils.init(this)
    }
}
