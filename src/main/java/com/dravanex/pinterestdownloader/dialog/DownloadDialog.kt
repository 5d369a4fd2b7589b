/*
 * Shows a non-cancelable progress dialog for one download that DownloadVideoService performs. The
 * pin object and the DownloadImpl callback are set through the setters before the fragment is
 * created. In onCreate the dialog binds to the service, passes it the pin once connected, and
 * registers a local receiver for "update_progress" broadcasts. Each broadcast either moves the
 * progress arc and label or ends in downloadFinish or downloadError on the callback. onDestroy
 * releases the binding and the receiver that onCreate set up.
 */
package com.dravanex.pinterestdownloader.dialog

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.github.lzyzsd.circleprogress.ArcProgress
import com.google.android.material.button.MaterialButton
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.service.DownloadVideoService

class DownloadDialog : DialogFragment() {
    /**
     * Stays null until onServiceConnected runs, so pressing cancel before then only dismisses the
     * dialog.
     */
    var mService: DownloadVideoService? = null
    lateinit var cancelButton: MaterialButton
    lateinit var currentDownloadTextView: TextView
    var progressBar: ArcProgress? = null
    var serviceConnection: ServiceConnection? = null
    var isBound = false
    var pinterestObject: PinterestObject? = null
    var titleTextView: TextView? = null
    var mDownloadImpl: DownloadImpl? = null
    lateinit var broadcastReceiver: BroadcastReceiver

    /**
     * Resets the arc to 0 when the views already exist, so a reused dialog does not show the last
     * download's progress.
     */
    fun setPinObject(pinterestObject: PinterestObject) {
        this.pinterestObject = pinterestObject
        if (progressBar != null)
            progressBar?.progress = 0
    }

    /**
     * Called from the broadcast receiver: downloadFinish gets the "complete" broadcast's "path"
     * extra, and downloadError is called on "fail".
     */
    interface DownloadImpl {
        fun downloadFinish(path: String)
        fun downloadError()
    }

    fun setDownloadImpl(downloadImpl: DownloadImpl) {
        mDownloadImpl = downloadImpl
    }

    fun refreshProgress() {
        progressBar?.progress = 0
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "onCreate()")
        // Returning here leaves serviceConnection null and broadcastReceiver uninitialized, which
        // is why onDestroy checks both before undoing them.
        if (pinterestObject == null) {
            Toast.makeText(context!!, R.string.error_pin_object, Toast.LENGTH_SHORT).show()
            dismissAllowingStateLoss()
            return
        }
        serviceConnection = object : ServiceConnection {
            override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
                val binder = service as DownloadVideoService.MyBinder
                mService = binder.getService()
                isBound = true
                if (isBound && mService != null)
                    // pinterestObject is known to be non-null here, because onCreate returns early
                    // without binding when it is null.
                    mService!!.setLink(pinterestObject!!)
            }

            // A lost connection is treated like a failed download: the user is told and the dialog
            // closes.
            override fun onServiceDisconnected(name: ComponentName?) {
                isBound = false
                Toast.makeText(context, R.string.download_fail, Toast.LENGTH_SHORT).show()
                dismissAllowingStateLoss()
            }

        }
        val intent = Intent(context, DownloadVideoService::class.java)

        // BIND_AUTO_CREATE starts the service if it is not already running, so binding alone
        // begins the work once setLink is called.
        context?.bindService(intent, serviceConnection!!, Context.BIND_AUTO_CREATE)
        // Progress, completion and failure updates sent by DownloadVideoService
        broadcastReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent?.action == BROADCAST_UPDATE_PROGRESS) {
                    // "complete" is checked before "fail", and only an intent with neither flag
                    // counts as a progress update; for example, progress=40 with no flags moves
                    // the arc to 40.
                    if (intent.getBooleanExtra("complete", false)) {
                        mDownloadImpl!!.downloadFinish(intent.getStringExtra("path")!!)
                    } else if (intent.getBooleanExtra("fail", false)) {
                        mDownloadImpl!!.downloadError()
                    } else {
                        progressBar?.progress = intent.getIntExtra("progress", 0)
                        currentDownloadTextView.text = intent.getStringExtra("currentDownload")
                    }

                }

            }

        }
        LocalBroadcastManager.getInstance(context!!).registerReceiver(
            broadcastReceiver,
            IntentFilter(BROADCAST_UPDATE_PROGRESS)
        )
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        // Back presses and outside taps no longer close the dialog, so it ends only through the
        // cancel button or a service event.
        this.isCancelable = false

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        Log.d(TAG, "onCreate()")
        // Inflate the layout for this fragment
        val view: View = inflater.inflate(R.layout.dialog_download, container, false)
        initViews(view)
        return view
    }

    fun initViews(view: View) {
        currentDownloadTextView = view.findViewById(R.id.currentDownload)
        progressBar = view.findViewById(R.id.progress)
        titleTextView = view.findViewById(R.id.title)
        cancelButton = view.findViewById(R.id.cancel)
        progressBar?.progress = 0
        // Tells the service to stop, then dismisses; the unbind in onDestroy follows from the
        // dismissal.
        cancelButton.setOnClickListener {
            mService?.cancel()
            dismiss()
        }
        if (titleTextView != null)
            titleTextView!!.text = pinterestObject?.title
    }

    companion object {
        const val TAG = "DownloadDialog"
        const val BROADCAST_UPDATE_PROGRESS = "update_progress"

        /**
         * Returns a bare dialog; setPinObject and setDownloadImpl must still be called before it
         * is shown.
         */
        fun newInstance(): DownloadDialog {
            return DownloadDialog()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // The binding made in onCreate is released whether or not the service ever connected.
        if (serviceConnection != null)
            context?.unbindService(serviceConnection!!)
        // The receiver exists only if onCreate got past the null-pin check.
        if (::broadcastReceiver.isInitialized)
            LocalBroadcastManager.getInstance(context!!).unregisterReceiver(broadcastReceiver)
    }
}
