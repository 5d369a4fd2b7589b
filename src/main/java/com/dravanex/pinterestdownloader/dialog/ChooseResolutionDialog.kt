/*
 * A dialog that lists the PinterestObject choices given to it and reports the one the user picks.
 * newInstance stores the list in the fragment arguments, onCreate reads it back, and initViews
 * builds a ResultAdapter over it with the dialog itself as the tap callback. A tap on a row's
 * download button closes the dialog and passes the object at that position to the host's
 * ResolutionImp, if one was set.
 */
package com.dravanex.pinterestdownloader.dialog

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.adapter.ResultAdapter
import com.dravanex.pinterestdownloader.entity.PinterestObject

class ChooseResolutionDialog : DialogFragment(), ResultAdapter.ResultImpl {
    interface ResolutionImp {
        fun download(pinterestObject: PinterestObject)
    }

    /**
     * If no callback was set, a tap only closes the dialog.
     */
    var mResolutionImp: ResolutionImp? = null
    fun setResolutionImp(resolutionImp: ResolutionImp) {
        mResolutionImp = resolutionImp
    }

    lateinit var closeButton: ImageView
    lateinit var resultRecyclerView: RecyclerView
    var results: ArrayList<PinterestObject>? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            // The key must match the one newInstance writes; reading from arguments lets the list
            // survive fragment recreation.
            results = arguments!!.getParcelableArrayList("results")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // A transparent window background leaves only the inflated layout's own background
        // visible.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        val view = inflater.inflate(R.layout.dialog_choose_resolution, container, false)
        initViews(view)

        return view
    }

    var adapter: ResultAdapter? = null
    fun initViews(view: View) {
        closeButton = view.findViewById(R.id.close)
        resultRecyclerView = view.findViewById(R.id.results)
        // results!! requires the "results" argument, so a dialog not built through newInstance
        // throws here.
        adapter = ResultAdapter(context!!, results!!, this)
        resultRecyclerView.setAdapter(adapter)
        val layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        resultRecyclerView.setLayoutManager(layoutManager)

        closeButton.setOnClickListener(View.OnClickListener { dismiss() })
    }

    override fun download(position: Int) {
        // The list is still held after dismiss, so the lookup below still finds the chosen object.
        dismiss()
        if (mResolutionImp != null) {
            mResolutionImp!!.download(results!![position])
        }
    }

    companion object {
        fun newInstance(results: ArrayList<PinterestObject>): ChooseResolutionDialog {
            val dialog = ChooseResolutionDialog()
            val args = Bundle()
            args.putParcelableArrayList("results", results)
            dialog.arguments = args
            return dialog
        }
    }
}
