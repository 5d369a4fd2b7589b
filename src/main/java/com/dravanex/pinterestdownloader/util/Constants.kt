/*
 * Holds one shared duration: 10 * 60 * 1000 is 600,000 milliseconds, or ten minutes.
 */
package com.dravanex.pinterestdownloader.util

object Constants {
    const val TIME_REMOVE_ADS = 10 * 60 * 1000 // Default 10 minutes
}
