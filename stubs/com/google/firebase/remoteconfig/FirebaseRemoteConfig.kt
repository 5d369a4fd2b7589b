// Stand-in for Firebase Remote Config (firebase-config), which no registry here serves. Only the
// members HomeActivity calls. The backend's stand-in is a JSON object of keys and values at the URL
// that the system property "remoteconfig.url" names; with it unset, fetchAndActivate fails, as the
// SDK's fetch does without a network. Tasks come from the served play-services-tasks.
package com.google.firebase.remoteconfig

import android.content.Context
import android.os.AsyncTask
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.json.JSONObject
import org.xmlpull.v1.XmlPullParser
import java.io.IOException
import java.net.URL

class FirebaseRemoteConfigSettings(val minimumFetchIntervalInSeconds: Long) {
    class Builder {
        var minimumFetchIntervalInSeconds: Long = 43200

        fun build() = FirebaseRemoteConfigSettings(minimumFetchIntervalInSeconds)
    }
}

class FirebaseRemoteConfig private constructor(private val context: Context) {
    private val defaults = HashMap<String, String>()
    private val active = HashMap<String, String>()
    // Every fetch reaches the backend: the stand-in keeps no fetch cache for the interval to bound.
    fun setConfigSettingsAsync(settings: FirebaseRemoteConfigSettings): Task<Void> {
        return Tasks.forResult(null)
    }

    // Reads a <defaultsMap> of <entry><key/><value/></entry> from an XML resource.
    fun setDefaultsAsync(resourceId: Int): Task<Void> {
        val parser = context.resources.getXml(resourceId)
        var tag = ""
        var key = ""
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = ""
                XmlPullParser.TEXT -> if (tag == "key") key = parser.text.trim() else if (tag == "value") defaults[key] = parser.text.trim()
            }
        }
        return Tasks.forResult(null)
    }

    fun fetchAndActivate(): Task<Boolean> {
        return Tasks.call(AsyncTask.THREAD_POOL_EXECUTOR) {
            val url = System.getProperty(BACKEND_URL) ?: throw IOException("No connection to the config backend")
            val fetched = JSONObject(URL(url).readText())
            synchronized(active) {
                active.clear()
                for (key in fetched.keys()) active[key] = fetched.get(key).toString()
            }
            // Always true here, whereas the SDK's task gives false when the fetched values had
            // already been activated.
            true
        }
    }

    fun getLong(key: String): Long = value(key).toLongOrNull() ?: 0L

    fun getString(key: String): String = value(key)

    private fun value(key: String): String = synchronized(active) { active[key] } ?: defaults[key] ?: ""

    companion object {
        const val BACKEND_URL = "remoteconfig.url"
        private var instance: FirebaseRemoteConfig? = null

        // The SDK takes its context from its own start-up provider; the stand-in asks the process
        // for its Application.
        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            if (instance == null) {
                val application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
                instance = FirebaseRemoteConfig(application)
            }
            return instance!!
        }
    }
}
