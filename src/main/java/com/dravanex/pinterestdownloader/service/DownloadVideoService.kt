/*
 * Bound service that downloads a pin's media file into shared storage and reports progress by
 * local broadcast. A client binds, gets the service from MyBinder and calls setLink. downloadFile
 * then builds a Retrofit call for the URL, and on a successful response TaskDownload runs
 * writeFile on a background thread. writeFile streams the body into a file or a MediaStore entry
 * and broadcasts an update for every chunk. cancel flags the current TaskDownload, which writeFile
 * checks between chunks, and every failure path sends the same failure result.
 */
package com.dravanex.pinterestdownloader.service

import android.app.Service
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.AsyncTask
import android.os.Binder
import android.os.Build
import android.os.Environment
import android.os.IBinder
import android.provider.MediaStore
import android.text.TextUtils
import android.text.format.Formatter
import android.util.Log
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.entity.ResultDownload
import com.dravanex.pinterestdownloader.util.SettingUtils
import com.dravanex.pinterestdownloader.util.StringUtils
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.net.URL
import java.security.KeyManagementException
import java.security.KeyStoreException
import java.security.NoSuchAlgorithmException
import okhttp3.OkHttpClient
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class DownloadVideoService : Service() {
    /**
     * Created in onCreate and returned from every onBind, so all clients share this one service
     * instance.
     */
    var myBinder:MyBinder? = null
    /**
     * Kept from setLink because writeFile reads its title and type on Android Q and above.
     */
    var pinterestObject:PinterestObject? = null
    /**
     * Replaced on each successful response; cancel and writeFile's loop both act on whichever task
     * was set last.
     */
    var taskDownload:TaskDownload? = null

    override fun onCreate() {
        super.onCreate()
        myBinder  = MyBinder()
    }

    override fun onBind(intent: Intent?): IBinder? {
        return myBinder
    }

    override fun onUnbind(intent: Intent?): Boolean {
        return super.onUnbind(intent)
    }

    inner class MyBinder : Binder() {
        fun getService (): DownloadVideoService{
            return  this@DownloadVideoService
        }
    }

    /**
     * An empty url skips the network entirely and broadcasts the failure result straight away.
     */
    fun setLink(pinterestObject: PinterestObject){
        this.pinterestObject = pinterestObject
        if (!TextUtils.isEmpty(this.pinterestObject!!.url)) {
            Log.d(TAG, "Download link : " + this.pinterestObject!!.url)
            downloadFile(this.pinterestObject!!.url)
        }else {
            sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
        }
    }

    /**
     * cancel(true) also interrupts the background thread; writeFile sees isCancelled before its
     * next write and returns without sending a complete result.
     */
    fun cancel(){
        if (taskDownload != null){
            if (!taskDownload!!.isCancelled){
                taskDownload!!.cancel(true)
            }
        }
    }

    /**
     * Sent through LocalBroadcastManager under the action update_progress, so only receivers in
     * this app process get it; currendDownloadSize goes out under the extra name currentDownload.
     */
    private fun sendProgressUpdate(resultDownload:ResultDownload) {
        val intent = Intent("update_progress")
        intent.putExtra("fail", resultDownload.fail)
        intent.putExtra("complete", resultDownload.complete)
        intent.putExtra("progress", resultDownload.progress)
        intent.putExtra("currentDownload", resultDownload.currendDownloadSize)
        intent.putExtra("path", resultDownload.path)
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent)
    }

    fun downloadFile(link: String) {
        Log.d(TAG, "startDownload")

        // Takes everything after the last dot, so a link ending in clip.mp4 gives mp4; with no
        // dot, lastIndexOf is -1 and the whole link is used.
        val typeFile = link.substring(link.lastIndexOf(".") + 1)

        // Parsed only for its host; a malformed link throws MalformedURLException here, before any
        // request is made.
        val url = URL(link)

        var okHttpClient: OkHttpClient = OkHttpClient()
        try {
            // If one of the caught exceptions is thrown, or the factory has no trust manager, the
            // default client above is used.
            val tlsSocketFactory = TLSSocketFactory()
            if (tlsSocketFactory.trustManager != null) {
                okHttpClient =
                    OkHttpClient.Builder().sslSocketFactory(
                        tlsSocketFactory,
                        tlsSocketFactory.trustManager
                    )
                        .build()
            }
        } catch (e: KeyManagementException) {
            e.printStackTrace()
        } catch (e: NoSuchAlgorithmException) {
            e.printStackTrace()
        } catch (e: KeyStoreException) {
            e.printStackTrace()
        }

        // Retrofit needs a base URL, but downloadFile passes the full link through @Url, so the
        // request goes to that link as given.
        val retrofit = Retrofit.Builder()
            .baseUrl("http://" + url.host + "/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        // Khởi tạo service
        val downloadService = retrofit.create(ApiService::class.java)

        // gọi hàm download
        downloadService.downloadFile(link).enqueue(object : Callback<ResponseBody> {
            // Retrofit delivers this callback on the Android main thread, so the body is handed to
            // an AsyncTask rather than read here.
            override fun onResponse(
                call: Call<ResponseBody>,
                response: Response<ResponseBody>
            ) {
                try {
                    if (response.isSuccessful) {
                        Log.d(TAG, "Download file success ")
                        taskDownload = TaskDownload(response,typeFile)
                        taskDownload!!.execute()
                    } else {
                        Log.d(TAG, "Download file not success ")
                        sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
                    }
                } catch (e: Exception) {
                    Log.d(TAG, "Erro : "+e)
                    sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
                }
            }

            // Called on network errors; reported with the same failure result as a non-successful
            // response.
            override fun onFailure(
                call: Call<ResponseBody>,
                t: Throwable
            ) {
                Log.e(TAG, "Download file error : " +t)
                sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
            }

        })
    }


    /**
     * Holds the whole Response and reads body() only on the background thread; writeFile closes
     * that body when it finishes.
     */
    inner class TaskDownload(var responseBody: Response<ResponseBody>,var typeFile:String) :
        AsyncTask<Void?, Void?, Void?>() {
        override fun doInBackground(vararg params: Void?): Void? {
            writeFile(responseBody.body()!!,typeFile)
            return null
        }

        override fun onCancelled() {
            super.onCancelled()
            Log.d(TAG, "Task cancel")
        }
    }


    private fun writeFile(body: ResponseBody,typeFile:String): Boolean {
        Log.d(TAG, "Start write file")
        var outputStream: OutputStream? = null
        return try {
            var outFile = ""

            val time = System.currentTimeMillis()
            val buffer = ByteArray(4096)
            // OkHttp gives -1 when the length is unknown, which the progress formula below guards
            // against.
            val fileSize = body.contentLength()
            val inputStream = body.byteStream()
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                // Below Q the file goes straight into the chosen folder, falling back to
                // StringUtils.defaultFolder when none is set, and is named by the millisecond
                // timestamp.
                if (TextUtils.isEmpty(SettingUtils.folder)){
                    SettingUtils.folder = StringUtils.defaultFolder()
                }
                val photosFolder = File(SettingUtils.folder)
                if (!photosFolder.exists()) {
                    photosFolder.mkdirs()
                }
                val theFile = File(
                    photosFolder.absolutePath + "/" + time + "." + typeFile
                )
                if (!theFile.exists()) {
                    theFile.createNewFile()
                }
                outFile = theFile.absolutePath
                outputStream = FileOutputStream(theFile)
            } else {

                val filepath: Uri
                // From Q on, the entry is created through MediaStore: videos under Movies and
                // everything else under Pictures, named from the pin title and the link's
                // extension.
                val contentValues = ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, pinterestObject!!.title + "." + typeFile)

                    if (pinterestObject!!.type == PinterestObject.VIDEO) {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_MOVIES
                        )
                        filepath = contentResolver.insert(
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                            this
                        )!!
                    } else {
                        put(
                            MediaStore.MediaColumns.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES
                        )
                        filepath = contentResolver.insert(
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            this
                        )!!
                    }
                }
                outFile = filepath.toString()
                outputStream = contentResolver.openOutputStream(filepath)
            }

            var fileDownloaded: Long = 0
            var progress: Long
            var currentDownload = ""

            while (true) {
                val read = inputStream.read(buffer)
                if (read == -1) {
                    break
                }

                // Checked after a read but before the write, so the chunk just read is dropped;
                // finally still closes both streams.
                if (taskDownload!!.isCancelled) {
                    return false
                }

                outputStream!!.write(buffer, 0, read)

                fileDownloaded += read.toLong()
                // Integer percentage: 2048 of 8192 bytes gives 100 * 2048 / 8192 = 25. With
                // fileSize -1 or 0 it stays 0 until the complete result sets 100.
                progress = if (fileSize > 0) 100 * fileDownloaded / fileSize else 0
                currentDownload = "${Formatter.formatShortFileSize(this, fileDownloaded)} / ${Formatter.formatShortFileSize(this, fileSize)}"

                // One broadcast for every chunk of up to 4096 bytes, so a large file sends many
                // updates.
                sendProgressUpdate(ResultDownload(false, false, progress.toInt(), currentDownload, ""))
            }

            // Closed before the file is reported complete; finally closes it on the other paths.
            outputStream!!.close()
            // Only this result carries the saved location: a filesystem path below Q, or a content
            // URI string from Q on.
            sendProgressUpdate(ResultDownload(false, true, 100,  currentDownload, outFile))
            return true
        } catch (e: Exception) {
            // Any exception, including a null MediaStore insert hitting !!, ends here with the
            // failure broadcast.
            Log.e(TAG, "Write file error : " +e)
            sendProgressUpdate(ResultDownload(true, false, 0, "", ""))
            Log.d(TAG, "End write file")
            return false
        } finally {
            // Runs on every exit, including the cancelled return, so the response body is always
            // released.
            body.close()
            outputStream?.close()
        }
    }

    companion object {
        const val TAG = "DownloadVideoService"
    }
}
