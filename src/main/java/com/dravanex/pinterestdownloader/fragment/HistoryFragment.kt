/*
 * Shows the saved download history as a vertical paged list and handles the per-item actions that
 * the adapter reports back through HistoryAdapter.HistoryEvent. initViews runs from onCreateView.
 * It wires the adapter and layout manager, gets a HistoryViewModel scoped to the host activity and
 * observes its paged list. Clicks open the video player or the image editor, and a popup menu
 * copies, opens or shares the pin link or shows the stored path. Deletion asks for confirmation,
 * removes the file and passes the row to the view model. A banner ad loads unless ads are removed
 * in settings, and it is destroyed with the view.
 */
package com.dravanex.pinterestdownloader.fragment

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdView
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.activity.ImageEditorActivity
import com.dravanex.pinterestdownloader.activity.PlayVideoActivity
import com.dravanex.pinterestdownloader.adapter.HistoryAdapter
import com.dravanex.pinterestdownloader.dialog.InfoDialog
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.entity.PinterestObject
import com.dravanex.pinterestdownloader.util.ClipUtil
import com.dravanex.pinterestdownloader.util.SettingUtils
import com.dravanex.pinterestdownloader.viewmodel.HistoryViewModel

class HistoryFragment : Fragment(), HistoryAdapter.HistoryEvent {
    lateinit var historyViewModel: HistoryViewModel
    lateinit var historyRecyclerView: RecyclerView
    lateinit var adView: AdView
    lateinit var emptyLayout: LinearLayout
    lateinit var adapter: HistoryAdapter
    /**
     * Filled only by updateHistory. The adapter is built without this list and takes its rows from
     * the paged lists given to submitList.
     */
    lateinit var historyArr: ArrayList<History>

    companion object {
        const val TAG: String = "HistoryFragment"

        fun newInstance(): HistoryFragment {
            return HistoryFragment()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        val v: View = inflater.inflate(R.layout.fragment_history, container, false)
        initViews(v)
        return v
    }

    fun initViews(v: View) {
        emptyLayout = v.findViewById(R.id.empty_layout)
        historyRecyclerView = v.findViewById(R.id.history)
        adView = v.findViewById(R.id.adView)


        historyArr = ArrayList<History>()
        // context!! throws if the fragment is not attached. initViews is called from onCreateView,
        // when the fragment is attached.
        adapter = HistoryAdapter(context!!, this)
        historyRecyclerView.adapter = adapter

        val layoutManager: LinearLayoutManager =
            LinearLayoutManager(context!!, RecyclerView.VERTICAL, false)
        historyRecyclerView.layoutManager = layoutManager

        // The view model is scoped to the activity, so every fragment of the same activity that
        // asks for HistoryViewModel gets this same instance.
        historyViewModel = ViewModelProviders.of(activity!!)
            .get(HistoryViewModel::class.java)
        // This fragment's view is the lifecycle owner, so the observer goes when the view is
        // destroyed. Each emitted paged list goes to the adapter whole.
        historyViewModel.allPaging.observe(viewLifecycleOwner, Observer { pagedList ->
            Log.d(TAG, "Size : ${pagedList.size}")
            adapter.submitList(pagedList)
            updateLayout()
        })

        // When ads are removed, the ad view is set to GONE so it takes no layout space and no
        // request is made.
        if (!SettingUtils.isRemoveAds()) {
            val adRequest = AdRequest.Builder().build()
            adView.loadAd(adRequest)
            // The listener only logs each ad event. It does not change the layout.
            adView.adListener = object : AdListener() {
                override fun onAdLoaded() {
                    Log.d(TAG, "onAdLoaded")
                }

                override fun onAdFailedToLoad(errorCode: Int) {
                    Log.d(TAG, "onAdFailedToLoad : $errorCode")
                }

                override fun onAdOpened() {
                    Log.d(TAG, "onAdOpened")
                }

                override fun onAdClicked() {
                    Log.d(TAG, "onAdClicked")
                }

                override fun onAdLeftApplication() {
                    Log.d(TAG, "onAdLeftApplication")
                }

                override fun onAdClosed() {
                    Log.d(TAG, "onAdClosed")
                }
            }
        } else {
            adView.visibility = View.GONE
        }
    }

    fun updateLayout() {
        // This only logs the row count. The !! throws if no list has been submitted yet, and the
        // observer calls this right after submitList.
        Log.d(TAG, "Size history : ${adapter.currentList!!.size}")
    }

    override fun historyClick(history: History) {
        // VIDEO plays from its path. IMAGE passes the whole History to the editor. Any other
        // type does nothing.
        if (history.type == PinterestObject.VIDEO) {
            val intent = Intent(activity!!, PlayVideoActivity::class.java)
            intent.putExtra("path", history.path)
            startActivity(intent)
        } else if (history.type == PinterestObject.IMAGE) {
            val intent = Intent(activity!!, ImageEditorActivity::class.java)
            intent.putExtra("history", history)
            startActivity(intent)
        }

    }

    override fun historyMenu(v: View, history: History) {
        // The popup is anchored to the row view that the adapter passes in, so it opens next to
        // the tapped item.
        val popup = PopupMenu(context!!, v)
        val inflater: MenuInflater = popup.menuInflater
        inflater.inflate(R.menu.pop_up_history, popup.menu)
        popup.setOnMenuItemClickListener(PopupMenu.OnMenuItemClickListener { item ->
            when (item.itemId) {
                R.id.copy_link -> {
                    // link_pin is the pin's web link. The same value is opened with ACTION_VIEW
                    // below.
                    ClipUtil.setClipboard(context!!, history.link_pin)
                    Toast.makeText(context!!, R.string.copied_to_clipboard, Toast.LENGTH_SHORT).show()
                }

                R.id.open_link -> {
                    val i = Intent()
                    i.action = Intent.ACTION_VIEW
                    // startActivity throws ActivityNotFoundException if no installed app can view
                    // this URI.
                    i.data = Uri.parse(history.link_pin)
                    startActivity(i)
                }

                R.id.share -> {
                    val share = Intent()
                    share.action = Intent.ACTION_SEND
                    // The stored path is sent as the stream URI. IMAGE is shared as an image and
                    // every other type as video, while historyClick treats only VIDEO as video.
                    share.putExtra(Intent.EXTRA_STREAM, Uri.parse(history.path))
                    if (history.type == PinterestObject.IMAGE) {
                        share.type = "image/*"
                    } else {
                        share.type = "video/*"
                    }
                    startActivity(share)
                }

                R.id.show_folder -> {
                    Toast.makeText(context!!, history.path, Toast.LENGTH_LONG).show()
                }
            }


            // Returning true marks the click as handled for every item id, including ids that no
            // branch above matches.
            true
        })
        popup.show()
    }

    override fun historyDelete(history: History) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(context!!)
        // VIDEO asks about a video. Every other type asks about a photo.
        if (history.type == PinterestObject.VIDEO) {
            builder.setMessage(R.string.delete_video)
        } else {
            builder.setMessage(R.string.delete_photo)
        }
        builder.setNegativeButton(
            R.string.no
        ) { dialog, which -> dialog.dismiss() }
        // The stored path is used as a content URI for the resolver. A failed file delete is only
        // logged, and the history row is still deleted through the view model, so the entry goes
        // away either way.
        builder.setPositiveButton(R.string.yes
        ) { dialog, which ->
            try {
                requireContext().contentResolver.delete(Uri.parse(history.path), null, null)
            } catch (e: Exception) {
                Log.e(TAG, e.toString())
            }
            historyViewModel.delete(history)
            updateLayout()
        }
        builder.show()

    }

    override fun historyInfo(history: History) {
        val infoDialog = InfoDialog(context!!, history)
        infoDialog.show()
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The ad view belongs to the view hierarchy being destroyed. The next onCreateView
        // inflates and loads a new one.
        adView.destroy()
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)

    }

    /**
     * Replaces the contents of historyArr with arr and makes the adapter redraw every row.
     */
    fun updateHistory(arr: ArrayList<History>) {
        if (historyArr == null)
            historyArr = ArrayList<History>()

        // Clearing and then adding copies the elements, so later changes to arr do not reach
        // historyArr.
        historyArr.clear()
        historyArr.addAll(arr)

        adapter.notifyDataSetChanged()
    }
}
