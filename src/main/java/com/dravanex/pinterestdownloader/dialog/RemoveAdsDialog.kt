/*
 * Shows a dialog that can't be cancelled and has no title or window background, offering close,
 * remove completely and remove-ten choices. onCreate inflates the layout, then initViews binds the
 * three views. Each remove button dismisses the dialog before calling its RemoveEvent callback, so
 * the caller's handler runs after the dialog is gone.
 */
package com.dravanex.pinterestdownloader.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Window
import android.widget.Button
import android.widget.ImageView
import com.dravanex.pinterestdownloader.R

class RemoveAdsDialog(context: Context, val removeEvent: RemoveEvent) : Dialog(context){
    lateinit var closeImageView: ImageView
    lateinit var removeCompletelyButton:Button
    lateinit var removeTenButton: Button
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Back presses and outside touches don't close it, so only the three views can.
        setCancelable(false)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.dialog_remove_ads)
        window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        initViews()
    }

    /**
     * Must run after setContentView, since before that the lookups find no views to fill the
     * lateinit fields.
     */
    fun initViews() {
        closeImageView= findViewById(R.id.close)
        removeCompletelyButton= findViewById(R.id.remove_completely)
        removeTenButton= findViewById(R.id.remove_10)
        closeImageView.setOnClickListener {
            dismiss()
        }
        removeCompletelyButton.setOnClickListener {
            dismiss()
            removeEvent.removeCompletely()
        }
        removeTenButton.setOnClickListener {
            dismiss()
            removeEvent.removeTemporary()
        }
    }

    /**
     * Implemented by the host to react to the two remove choices.
     */
    interface RemoveEvent{
        fun removeCompletely()
        fun removeTemporary()
    }
}
