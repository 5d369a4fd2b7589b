/*
 * Binds a paged list of History records to cards that show a thumbnail, title, description and
 * media-type icon. Taps on the card and on its menu, info and delete icons are passed to a
 * HistoryEvent given by the owner. The DiffUtil callback lets the paged list work out changes:
 * rows match by id and are rebound when History equality fails. Each ViewHolder attaches its click
 * handlers once and looks up its item through adapterPosition at click time, so a recycled holder
 * reports the item it currently shows.
 */
package com.dravanex.pinterestdownloader.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.paging.PagedListAdapter
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.dravanex.pinterestdownloader.R
import com.dravanex.pinterestdownloader.entity.History
import com.dravanex.pinterestdownloader.entity.PinterestObject

class HistoryAdapter(context: Context, historyEvent: HistoryEvent) :
        PagedListAdapter<History, HistoryAdapter.ViewHolder>(diffCallback) {
    var context: Context
    var historyEvent: HistoryEvent

    init {
        this.context = context
        this.historyEvent = historyEvent
    }

    companion object {
        /**
         * areItemsTheSame decides row identity, which drives moves and animations.
         * areContentsTheSame uses History.equals to decide whether a matched row must be rebound.
         */
        private val diffCallback = object : DiffUtil.ItemCallback<History>() {
            override fun areItemsTheSame(oldItem: History, newItem: History): Boolean {
                return oldItem.id == newItem.id
            }

            override fun areContentsTheSame(oldItem: History, newItem: History): Boolean {
                return oldItem == newItem
            }
        }
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // PagedListAdapter.getItem returns null for a placeholder that has not loaded, so the !!
        // below needs the item to be loaded when it is bound.
        val item = getItem(position)
        // item.path is handed to Glide as the thumbnail source.
        Glide
                .with(context)
                .load(item!!.path)
                .into(holder.thumbnail)

        holder.title.text = item.title
        holder.description.text = item.description

        // VIDEO shows the video icon. Every other type value falls back to the image icon.
        if (item.type == PinterestObject.VIDEO) {
            Glide
                    .with(context)
                    .load(R.drawable.ic_video)
                    .into(holder.type)
        }else{
            Glide
                    .with(context)
                    .load(R.drawable.ic_image)
                    .into(holder.type)
        }

    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        var inflater = LayoutInflater.from(context)
        // Passing parent with attachToRoot false gives the item root the parent's LayoutParams and
        // leaves attaching the view to RecyclerView.
        return ViewHolder(inflater.inflate(R.layout.item_history, parent, false))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        var title: TextView
        var description: TextView
        var layout: CardView
        var thumbnail: ImageView
        var type: ImageView
        var menu: ImageView
        var info: ImageView
        var recyclerBin: ImageView

        init {
            title = itemView.findViewById(R.id.title)
            description = itemView.findViewById(R.id.description)
            layout = itemView.findViewById(R.id.layout)
            thumbnail = itemView.findViewById(R.id.historyThumbnail)
            type = itemView.findViewById(R.id.historyType)
            menu = itemView.findViewById(R.id.historyMenu)
            info = itemView.findViewById(R.id.historyInfo)
            recyclerBin = itemView.findViewById(R.id.historyDelete)

            // The position is read when the click happens, not captured at bind time, so it
            // follows item moves and rebinding.
            layout.setOnClickListener {
                historyEvent.historyClick(getItem(adapterPosition)!!)
            }

            // Only the menu callback also receives the clicked view.
            menu.setOnClickListener { view ->
                historyEvent.historyMenu(view,getItem(adapterPosition)!!)
            }

            info.setOnClickListener {
                historyEvent.historyInfo(getItem(adapterPosition)!!)
            }

            recyclerBin.setOnClickListener {
                historyEvent.historyDelete(getItem(adapterPosition)!!)
            }
        }
    }

    /**
     * Implemented by whoever creates the adapter. Each method receives the History of the tapped
     * row.
     */
    interface HistoryEvent {
        fun historyClick(history: History)

        fun historyInfo(history: History)

        fun historyDelete(history: History)

        fun historyMenu(v:View,history: History)
    }

}
