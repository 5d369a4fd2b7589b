/*
 * Sets an activity's requested orientation to fixed landscape, fixed portrait, or unspecified.
 * Unspecified undoes either lock and lets the system choose the orientation again.
 */
package com.dravanex.pinterestdownloader.util

import android.app.Activity
import android.content.pm.ActivityInfo

object OrientationUtils {
    fun lockOrientationLandscape(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    }

    fun lockOrientationPortrait(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    }

    fun unlockOrientation(activity: Activity) {
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
    }
}
