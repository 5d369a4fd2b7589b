/*
 * Shows one page of an introduction guide: an image and a description chosen by a page index from
 * two resource arrays. newInstance puts the index and a description into the fragment arguments.
 * onCreate reads the index back. initViews then runs from onCreateView, looks up the drawable in
 * guide_images and the text in guide_description at that index, and loads the image with Glide.
 */
package com.dravanex.pinterestdownloader.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.bumptech.glide.Glide
import com.dravanex.pinterestdownloader.R

class IntroduceFragment : Fragment()  {

    lateinit var guideImageView: ImageView
    lateinit var descriptionTextView: TextView
    /**
     * Defaults to 0, so a fragment created without arguments shows the first guide page.
     */
    var index:Int = 0
    var description : String =""
    var image:Int = 0

    companion object {
        // The guide page index is stored under this key.
        const val INDEX = "index"
        const val DESCRIPTION = "description"

        fun newInstance(index: Int, description: String) =
            IntroduceFragment().apply {
                arguments = Bundle().apply {
                    putInt(INDEX,index)
                    putString(DESCRIPTION,description)
                }
            }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (arguments != null) {
            index = arguments!!.getInt(INDEX)
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_introduce, container, false)
        initViews(rootView)
        return rootView
    }

    fun initViews(v: View) {

        guideImageView = v.findViewById(R.id.imageGuide)
        descriptionTextView = v.findViewById(R.id.descriptionGuide)
        val images = resources.obtainTypedArray(R.array.guide_images)
        // Returns 0 when the index is outside the array or the entry is not a resource. Each typed
        // array is recycled as soon as it has been read.
        image = images.getResourceId(index,0)
        images.recycle()
        val descriptions = resources.obtainTypedArray(R.array.guide_description)
        // The template turns a null result from getString into the text "null".
        description = "${descriptions.getString(index)}"
        descriptions.recycle()
        descriptionTextView.text = description
        // Glide is bound to this fragment's lifecycle, so the load is paused or cleared along with
        // the fragment.
        Glide.with(this).load(image).into(guideImageView)
    }


}
