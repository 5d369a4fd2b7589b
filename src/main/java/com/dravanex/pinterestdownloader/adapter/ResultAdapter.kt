/*
 * Shows a list of PinterestObject results in a RecyclerView and sends download taps back to the
 * code that owns the list. Each row shows the item's name and an icon for its kind. Rows read the
 * shared results list by position, so the rows and getItemCount stay in step only while that list
 * changes together with adapter notifications. A tap passes the row's current adapter position to
 * ResultImpl, not the object itself.
 */
package com.dravanex.pinterestdownloader.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.entity.PinterestObject

class ResultAdapter(var context: Context, var results: ArrayList<PinterestObject>, var resultImp: ResultImpl) :
    RecyclerView.Adapter<ResultAdapter.ViewHolder>() {

    /**
     * The owner implements this callback and gets a position, so it must index into the same list
     * the adapter was given.
     */
    interface ResultImpl {
        fun download(position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ResultAdapter.ViewHolder {
        // Inflating with the parent but attachToRoot false takes layout params from the parent and
        // leaves attaching the view to RecyclerView.
        val view = LayoutInflater.from(context)
            .inflate(R.layout.item_result, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ResultAdapter.ViewHolder, position: Int) {
        holder.title.text = results[position].name

        // VIDEO shows the video icon; every other value falls back to the image icon.
        if (results[position].type == PinterestObject.VIDEO) {
            Glide.with(context).load(R.drawable.ic_video).into(holder.type)
        } else {
            Glide.with(context).load(R.drawable.ic_image).into(holder.type)
        }
    }

    override fun getItemCount(): Int {
        return results.size
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var type: ImageView
        var title: TextView
        var download: ImageView

        init {
            type = itemView.findViewById(R.id.type)
            title = itemView.findViewById(R.id.title)
            download = itemView.findViewById(R.id.download)
            // adapterPosition is read when the click happens, so it matches the holder's current
            // binding; it is RecyclerView.NO_POSITION (-1) if the holder is no longer bound, and
            // that value is passed on as is.
            download.setOnClickListener { resultImp.download(adapterPosition) }
        }
    }
}
