/*
 * Resolves a shared link to its full page address and fetches the text of that page's
 * "initial-state" element off the main thread, reporting through CrawImp. onPreExecute calls
 * startCrawl on the UI thread. doInBackground trims the input, resolves it with expand, then loads
 * the page with Jsoup and returns the element's HTML. onPostExecute calls successCrawl or
 * errorCrawl. pinLink and error are written in the background and read in onPostExecute, so error
 * carries the last code set by expand or by the Jsoup step.
 */
package com.dravanex.pinterestdownloader.task

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException

import org.jsoup.Jsoup

/**
 * Only the first element of the vararg params is read, and the result String is the extracted
 * state text, or empty on failure.
 */
class CrawlPinterestTask(@param:SuppressLint("StaticFieldLeak") var context: Context, var mCrawImp: CrawImp) : AsyncTask<String, Unit, String>() {
    var pinLink = ""
    val TAG = "CrawlPinterestTask"
    /**
     * Stays 0 (SUCCESS) unless expand or the catch in doInBackground assigns a companion code, and
     * it is passed to errorCrawl when the result is empty.
     */
    var error: Int = 0

    /**
     * Implement this interface on any class
     */
    interface CrawImp {
        fun startCrawl()

        fun successCrawl(pinLink: String, result: String)

        fun errorCrawl(error: Int)
    }

    override fun onPreExecute() {
        super.onPreExecute()
        mCrawImp.startCrawl()
    }

    override fun doInBackground(vararg params: String?): String {
        var json = ""
        try {
            val shortenedUrl = params[0]!!
            Log.d(TAG, "shortenedUrl : $shortenedUrl")

            // Drops any text before the first "http". If there is none, indexOf gives -1,
            // substring throws, and the catch below records ERROR_PROCESS_JSOUP.
            val urlFromHttp = shortenedUrl.substring(shortenedUrl.indexOf("http"))

            // Get real link
            pinLink = expand(urlFromHttp)

            // An empty pinLink means expand did not resolve the link, so json stays empty and
            // onPostExecute reports whatever code error holds.
            if (pinLink.isNotEmpty()) {
                Log.d(TAG, "Real link : $pinLink")

                // Get document to find out json string in this link
                val connection = Jsoup.connect(pinLink)
                connection.userAgent("Mozilla/5.0")
                connection.timeout(10000) // ten seconds
                val document = connection.get()

                // If the element is missing, getElementById returns null and this call throws into
                // the catch below.
                json = document.getElementById("initial-state").html()
            } else {
                Log.d(TAG, "Real link is null or empty")
            }
        } catch (e: Exception) {
            // This also catches exceptions that escape expand, such as a malformed URL, so those
            // are reported as ERROR_PROCESS_JSOUP.
            Log.e(TAG, "Parse json error : $e")
            error = ERROR_PROCESS_JSOUP
        }

        return json
    }

    /**
     * An empty result means failure, and error holds its code.
     */
    override fun onPostExecute(result: String?) {
        super.onPostExecute(result)
        if (result.isNullOrEmpty()) {
            mCrawImp.errorCrawl(error)
        } else {
            mCrawImp.successCrawl(pinLink = pinLink, result = result)
        }
    }

    @Throws(IOException::class)
    fun expand(shortenedUrl: String): String {
        val url = URL(shortenedUrl)
        val conn = url.openConnection(Proxy.NO_PROXY) as HttpURLConnection
        conn.connectTimeout = 10_000 // ten seconds
        var expandedLink = ""
        try {
            // Reading responseCode sends the request. Because redirects are followed by default,
            // conn.url then holds the final address.
            val responseCode = conn.responseCode
            Log.d(TAG, "Status : $responseCode")
            if (responseCode == 200) {
                conn.instanceFollowRedirects = false
                if (conn.url != null) {
                    expandedLink = conn.url.toString()
                    expandedLink = expandedLink.substring(0, expandedLink.indexOf("/", 30))
                } else {
                    return expandedLink
                }
            } else {
                Log.d(TAG, "Status : $responseCode")
                error = ERROR_UNKNOW
                return expandedLink
            }
        } catch (e: UnknownHostException) {
            // Both a failed host lookup and a timeout map to ERROR_INTERNET, while any other
            // exception maps to ERROR_PROCESS_LINK.
            Log.e(TAG, "Error host: $e")
            error = ERROR_INTERNET
        } catch (e: SocketTimeoutException) {
            Log.e(TAG, "Error timeout: $e")
            error = ERROR_INTERNET
        } catch (e: Exception) {
            Log.e(TAG, "Real link error : $e")
            error = ERROR_PROCESS_LINK
        } finally {
            // Runs on every path, including the early returns inside the try.
            conn.disconnect()
        }
        return expandedLink
    }

    /**
     * Within this class, only ERROR_UNKNOW, ERROR_PROCESS_LINK, ERROR_PROCESS_JSOUP and
     * ERROR_INTERNET are ever assigned to error.
     */
    companion object {
        // Error code
        const val SUCCESS = 0
        const val ERROR_UNKNOW = 1
        const val ERROR_EMPTY_LINK = 2
        const val ERROR_PROCESS_LINK = 3
        const val ERROR_PROCESS_JSOUP = 4
        const val ERROR_PROCESS_JSON = 5
        const val ERROR_NOT_PINTEREST = 6
        const val ERROR_INTERNET = 7
    }
}
