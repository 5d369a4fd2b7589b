/*
 * Pulls a Pinterest link out of shared text and gives the default download folder path.
 */
package com.dravanex.pinterestdownloader.util

import android.os.Environment

import java.io.File

object StringUtils {

    fun isPinterestLink(url: String): String {
        var result = ""
        if (url.contains("pinterest.com")) {
            var sub = url.substring(url.indexOf("pinterest.com"))
            sub = "https://$sub"
            result = sub
        } else if (url.contains("pin.it")) {
            var sub = url.substring(url.indexOf("pin.it"))
            sub = "https://$sub"
            result = sub
        }

        if (result.contains(" ")) {
            val index = result.indexOf(" ")
            result = result.substring(0, index)
        }

        return result
    }

    fun defaultFolder(): String{
        // The "PinDownloader" folder sits directly under the external storage root.
        return File(Environment.getExternalStorageDirectory(),"PinDownloader").absolutePath
    }


}
